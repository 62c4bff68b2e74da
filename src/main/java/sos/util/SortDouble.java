package sos.util;

import java.util.Arrays;

/**
 * Orders the indices of an array of doubles by value, smallest first. NaN comes last, as
 * Double.compare orders it.
 */
public class SortDouble {
	private final Integer[] order;

	public SortDouble(final double[] values) {
		order = new Integer[values.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, (a, b) -> Double.compare(values[a], values[b]));
	}

	/**
	 * @param i rank, 0 for the smallest value
	 * @return the index of the i-th smallest value
	 */
	public int getOrder(int i) {
		return order[i];
	}
}
