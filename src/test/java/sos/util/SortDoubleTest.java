/*
 * For {3, NaN, 1, 2} the expected index order is 2 (1.0), then 3 (2.0), then 0 (3.0), with NaN's
 * index 1 last.
 */
package sos.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SortDoubleTest {
	@Test
	void ordersIndicesSmallestFirstAndNaNLast() {
		SortDouble sd = new SortDouble(new double[] {3.0, Double.NaN, 1.0, 2.0});
		int[] order = new int[4];
		for (int i = 0; i < order.length; i++) {
			order[i] = sd.getOrder(i);
		}
		assertArrayEquals(new int[] {2, 3, 0, 1}, order);
	}
}
