/*
 * Interpolates with a cubic spline. Its second derivatives are solved once from the sorted points
 * and cached until the points change.
 */
package edu.lorvero.sss.math;

/**
 * A natural cubic spline through the points (second derivative zero at both ends); beyond the ends
 * it goes on as a straight line with the end slope.
 */
public class CubicSpline extends Interpolator {
	private static final long serialVersionUID = 1L;

	private double[] secondDerivs;

	@Override
	protected void pointsChanged() {
		secondDerivs = null;
	}

	private double x(int i) {
		return points.get(i).getX();
	}

	private double y(int i) {
		return points.get(i).getY();
	}

	/**
	 * Solves the tridiagonal system for the second derivatives. The forward sweep keeps
	 * elimination factors in m and right-hand sides in u, both zero at index 0 for the natural
	 * end, and back substitution then overwrites m. For the points (0,0), (1,1), (2,0) this gives
	 * m = 0, -3, 0, and getValueFor(0.5) = 0.5 + 1.125/6 = 0.6875.
	 */
	private void solve() {
		int n = points.size();
		double[] m = new double[n];
		double[] u = new double[n];
		for(int i = 1; i < n - 1; i++) {
			double sig = (x(i) - x(i - 1)) / (x(i + 1) - x(i - 1));
			double p = sig * m[i - 1] + 2;
			m[i] = (sig - 1) / p;
			double d = (y(i + 1) - y(i)) / (x(i + 1) - x(i)) - (y(i) - y(i - 1)) / (x(i) - x(i - 1));
			u[i] = (6 * d / (x(i + 1) - x(i - 1)) - sig * u[i - 1]) / p;
		}
		m[n - 1] = 0;
		for(int k = n - 2; k >= 0; k--) {
			m[k] = m[k] * m[k + 1] + u[k];
		}
		secondDerivs = m;
	}

	@Override
	public double getValueFor(double x) {
		int n = points.size();
		if(n == 1) {
			return y(0);
		}
		if(secondDerivs == null) {
			solve();
		}
		double[] m = secondDerivs;
		if(x < x(0)) {
			double h = x(1) - x(0);
			// The slope is the spline's derivative at the first point, (y1 - y0)/h - h(2m0 +
			// m1)/6, with m0 equal to zero.
			double slope = (y(1) - y(0)) / h - h * m[1] / 6;
			return y(0) + slope * (x - x(0));
		}
		if(x > x(n - 1)) {
			double h = x(n - 1) - x(n - 2);
			double slope = (y(n - 1) - y(n - 2)) / h + h * m[n - 2] / 6;
			return y(n - 1) + slope * (x - x(n - 1));
		}
		int i = segmentFor(x);
		double h = x(i + 1) - x(i);
		double a = (x(i + 1) - x) / h;
		double b = (x - x(i)) / h;
		return a * y(i) + b * y(i + 1) + ((a * a * a - a) * m[i] + (b * b * b - b) * m[i + 1]) * h * h / 6;
	}
}
