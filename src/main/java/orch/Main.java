package orch;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import orch.plugin.Matching;

/**
 * The start: a window with the grid, the progress of the matching plug-in, and Match and Stop.
 */
public class Main {

	/**
	 * @param args the plug-in's class name in orch.plugin, CoarseFineMatching when none is given
	 */
	public static void main(String[] args) throws Exception {
		String name = (args.length > 0) ? args[0] : "CoarseFineMatching";
		final Matching matching = (Matching)Class.forName("orch.plugin." + name).getDeclaredConstructor().newInstance();
		SwingUtilities.invokeLater(() -> show(matching));
	}

	private static void show(Matching matching) {
		JDropableTable table = new JDropableTable();
		table.setTable(3, 3);
		table.setDefaultRenderer(Object.class, table.getDefaultRenderer(Icon.class));
		table.setDragEnabled(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		JPanel canvas = new JPanel();
		canvas.setPreferredSize(new Dimension(400, 400));
		matching.setCanvas(canvas);

		JButton match = new JButton("Match");
		match.addActionListener(e -> new Thread(() -> match(table, matching)).start());
		JButton stop = new JButton("Stop");
		stop.addActionListener(e -> matching.pause());
		JPanel buttons = new JPanel();
		buttons.add(match);
		buttons.add(stop);

		JFrame frame = new JFrame("orch");
		frame.add(new JScrollPane(table), BorderLayout.CENTER);
		frame.add(canvas, BorderLayout.EAST);
		frame.add(buttons, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(900, 500);
		frame.setVisible(true);
	}

	/**
	 * Takes the picture cells row by row and places each piece beside its left neighbour (with
	 * the piece above as the sub image), or below the piece above in the first column. The first
	 * stays at (0,0). Prints "path x y" for each piece.
	 */
	static void match(JDropableTable table, Matching matching) {
		List<ImagePiece> pieces = new ArrayList<ImagePiece>();
		for (int row = 1; row < table.getRowCount(); row += 2) {
			for (int column = 1; column < table.getColumnCount(); column += 2) {
				ImagePiece piece = pieceAt(table, row, column);
				if (piece == null) {
					continue;
				}
				piece.setIndex(pieces.size());
				ImagePiece left = pieceAt(table, row, column - 2);
				ImagePiece above = pieceAt(table, row - 2, column);
				if (left != null) {
					piece.setLocation(matching.match(left, piece, above, true));
				} else if (above != null) {
					piece.setLocation(matching.match(above, piece, null, false));
				}
				pieces.add(piece);
			}
		}
		for (ImagePiece piece : pieces) {
			Point p = piece.getBounds().getLocation();
			System.out.println(piece.getPath() + " " + p.x + " " + p.y);
		}
	}

	private static ImagePiece pieceAt(JDropableTable table, int row, int column) {
		Object value = (row < 0 || column < 0) ? null : table.getValueAt(row, column);
		return ((value instanceof ImagePiece) && ((ImagePiece)value).hasImage()) ? (ImagePiece)value : null;
	}
}
