/*
 * Holds a rectangle, a double value and an int index, set once at construction.
 */
package orch.plugin;

import java.awt.Rectangle;

public class CollatedPoint {
	protected Rectangle rect;
	protected double value;
	protected int index;
	public CollatedPoint(Rectangle rect, double value, int index) {
		this.rect = rect;
		this.value = value;
		this.index = index;
	}
}
