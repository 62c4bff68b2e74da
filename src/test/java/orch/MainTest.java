/*
 * Runs the whole matching pass over a 2x2 grid of pieces cut from one picture at known offsets,
 * capturing what it prints. The first piece stays at (0,0), so each printed location should equal
 * the offset its piece was cut at.
 */
package orch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import orch.plugin.CoarseFineMatching;

class MainTest {
	@TempDir
	File dir;

	@Test
	void matchPlacesEveryPictureOfTheGrid() throws Exception {
		JDropableTable table = new JDropableTable();
		table.setTable(5, 5);
		int[][] cuts = {{0, 0}, {302, 12}, {6, 220}, {310, 230}};
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < cuts.length; i++) {
			ImagePiece piece = Pictures.cut(dir, cuts[i][0], cuts[i][1], 0);
			// Cut i goes to row 1+(i/2)*2 and column 1+(i%2)*2. For i=3 that is (3,3), with a left
			// neighbour cut at (6,220) and the piece above cut at (302,12).
			table.setValueAt(piece, 1 + (i / 2) * 2, 1 + (i % 2) * 2);
			expected.append(piece.getPath() + " " + cuts[i][0] + " " + cuts[i][1] + System.lineSeparator());
		}
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			Main.match(table, new CoarseFineMatching());
		} finally {
			System.setOut(out);
		}
		assertEquals(expected.toString(), printed.toString());
	}
}
