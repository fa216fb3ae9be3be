package edu.lorvero.sss.math;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A function known at a set of points and interpolated between them. */
public abstract class Interpolator implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The known points, kept in order of x. */
	protected final List<Point2D> points = new ArrayList<>();

	public void addPoint(Point2D point) {
		points.add(point);
		// Sorting after each insert keeps the points in x order, which segmentFor relies on.
		points.sort(Comparator.comparingDouble(Point2D::getX));
		// Lets subclasses drop anything derived from the old points.
		pointsChanged();
	}

	/** Called after the set of points changed. */
	protected void pointsChanged() {
	}

	public abstract double getValueFor(double x);

	/** The index of the last point whose x is at most the given x, limited to the first and the last but one point. */
	protected int segmentFor(double x) {
		int i = 0;
		// The loop stops at size - 2 so that i + 1 is always a point; for x 0, 1, 2 and x = 1.5 it
		// gives 1.
		while(i < points.size() - 2 && points.get(i + 1).getX() <= x) {
			i++;
		}
		return i;
	}
}
