package orch;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * One candidate location of the moving piece, with its overlap with a fixed piece and, once it
 * has been measured exactly, its fitness.
 */
public class SearchPoint extends Point {
	private Rectangle intersectRect = null;
	private boolean saturated = false;
	private double saturatedFitness;

	public SearchPoint(int x, int y) {
		super(x, y);
	}

	public SearchPoint(Point p) {
		super(p);
	}

	public Rectangle getIntersectRect() {
		return intersectRect;
	}

	public void setIntersectRect(Rectangle rect) {
		intersectRect = rect;
	}

	/**
	 * @return the overlap's width times height, 0 while no overlap is set
	 */
	public int getRectSize() {
		if (intersectRect == null) {
			return 0;
		}
		return intersectRect.width * intersectRect.height;
	}

	public boolean isSaturated() {
		return saturated;
	}

	public double getSaturatedFitness() {
		return saturatedFitness;
	}

	/**
	 * Keeps a fitness measured over every pixel of the overlap, so it need not be measured again.
	 */
	public void setSaturatedFitness(double fitness) {
		saturatedFitness = fitness;
		saturated = true;
	}
}
