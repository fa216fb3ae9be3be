package edu.lorvero.sss.math;

import java.awt.geom.Point2D;

/** Straight lines between the points; beyond the first and last point the end value holds. */
public class LinearInterpolator extends Interpolator {
	private static final long serialVersionUID = 1L;

	@Override
	public double getValueFor(double x) {
		// At least one point is needed; with none, get(0) throws IndexOutOfBoundsException.
		Point2D first = points.get(0);
		Point2D last = points.get(points.size() - 1);
		if(x <= first.getX()) {
			return first.getY();
		}
		if(x >= last.getX()) {
			return last.getY();
		}
		int i = segmentFor(x);
		Point2D a = points.get(i);
		Point2D b = points.get(i + 1);
		return a.getY() + (b.getY() - a.getY()) * (x - a.getX()) / (b.getX() - a.getX());
	}

	/** The mean value over [low, high]; the value at low when the interval is empty. */
	public double getWeightedAverageOver(double low, double high) {
		if(high <= low) {
			return getValueFor(low);
		}
		double area = 0;
		double x = low;
		// Sums trapezoids between breakpoints inside the interval; each piece is linear, so the
		// area is exact.
		for(Point2D p : points) {
			if(p.getX() > x && p.getX() < high) {
				area += (p.getX() - x) * (getValueFor(x) + p.getY()) / 2;
				x = p.getX();
			}
		}
		// Closes the last piece up to high; (0,0) and (2,2) over [0, 2] give area 2, mean 1.
		area += (high - x) * (getValueFor(x) + getValueFor(high)) / 2;
		return area / (high - low);
	}
}
