/*
 * Drives the picture grid inside a packed frame and checks its cells after drops and edits. Every
 * drop goes through the drop helper, which builds a drop event carrying the given files. The tests
 * expect odd rows and columns to hold pictures and even ones to be thin separators, so where a
 * file lands decides what happens: it fills a cell, adds a row or column, or places nothing.
 */
package orch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The grid as the start lays it out; drops are fed to drop() as a drag would end, after the
 * pointer has moved over the target cell.
 */
class JDropableTableTest {
	/**
	 * JUnit creates and removes this directory for each test, so the cut picture files never
	 * outlive a single test.
	 */
	@TempDir
	File dir;
	private final JDropableTable table = new JDropableTable();
	private final JFrame frame = new JFrame();
	private File first;
	private File second;

	@BeforeEach
	void layOut() throws Exception {
		// Both files are cut from the same drawn picture, at (0,0) and (300,10), and only their
		// paths are kept, because the table is fed files rather than pieces.
		first = new File(Pictures.cut(dir, 0, 0, 0).getPath());
		second = new File(Pictures.cut(dir, 300, 10, 0).getPath());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		frame.add(new JScrollPane(table));
		setTable(3, 3);
	}

	@AfterEach
	void close() {
		frame.dispose();
	}

	/** Lays the table out on the event thread, after the layout requests that setTable queued. */
	private void setTable(int rows, int columns) throws Exception {
		table.setTable(rows, columns);
		SwingUtilities.invokeAndWait(frame::pack);
	}

	private Point center(int row, int column) {
		Rectangle cell = table.getCellRect(row, column, false);
		return new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
	}

	/**
	 * Sends a synthetic mouse event straight to the table, so no real pointer is needed.
	 */
	private void mouse(int id, int modifiers, Point p) {
		table.dispatchEvent(new MouseEvent(table, id, 0, modifiers, p.x, p.y, 0, false));
	}

	private void drop(int row, int column, final boolean local, final File... files) {
		// The pointer is moved over the target cell before the drop arrives.
		mouse(MouseEvent.MOUSE_MOVED, 0, center(row, column));
		table.drop(new DropTargetDropEvent(table.getDropTarget().getDropTargetContext(), center(row, column),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			// No real drag session stands behind this event, so accepting and completing the drop
			// do nothing.
			public void acceptDrop(int action) {}
			public void dropComplete(boolean success) {}
			// True stands for a drag that began inside the table itself; the move test passes it
			// with no files.
			public boolean isLocalTransfer() {
				return local;
			}
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] {DataFlavor.javaFileListFlavor};
					}
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}
					public Object getTransferData(DataFlavor flavor) {
						return Arrays.asList(files);
					}
				};
			}
		});
	}

	private String pathAt(int row, int column) {
		ImagePiece piece = (ImagePiece)table.getValueAt(row, column);
		return (piece == null) ? null : piece.getPath();
	}

	@Test
	void setTableMakesSeparatorsAndPictureCells() throws Exception {
		setTable(3, 5);
		// The grid has three separator columns 5 wide and two picture columns 160 wide: (0,0) is
		// where two separators cross, (1,3) is a picture cell and (1,4) is the closing separator
		// column.
		assertEquals(new Dimension(5, 5), table.getCellRect(0, 0, true).getSize());
		assertEquals(new Dimension(160, 120), table.getCellRect(1, 3, true).getSize());
		assertEquals(new Dimension(5, 120), table.getCellRect(1, 4, true).getSize());
	}

	@Test
	void fileDroppedOnPictureCellShowsItsThumbnail() {
		// Two files land on one cell, and the test expects the first to fill it as a 160x120
		// thumbnail.
		drop(1, 1, false, first, second);
		ImagePiece piece = (ImagePiece)table.getValueAt(1, 1);
		assertEquals(first.getPath(), piece.getPath());
		assertEquals(160, piece.getIconWidth());
		assertEquals(120, piece.getIconHeight());
	}

	@Test
	void dropOnSeparatorColumnInsertsPictureColumn() {
		drop(1, 1, false, first);
		// Column 0 is the separator left of (1,1). A drop there adds a picture column and a
		// separator, taking the grid from 3 to 5 columns, with the new file at column 1 and the
		// old one moved to column 3.
		drop(1, 0, false, second);
		assertEquals(5, table.getColumnCount());
		assertEquals(second.getPath(), pathAt(1, 1));
		assertEquals(first.getPath(), pathAt(1, 3));
		assertEquals(5, table.getColumnModel().getColumn(4).getPreferredWidth());
	}

	@Test
	void dropOnSeparatorRowInsertsPictureRow() {
		drop(1, 1, false, first);
		// Row 2 is the separator below (1,1), so the new row goes in below at row 3, and the
		// earlier picture stays at row 1.
		drop(2, 1, false, second);
		assertEquals(5, table.getRowCount());
		assertEquals(first.getPath(), pathAt(1, 1));
		assertEquals(second.getPath(), pathAt(3, 1));
		assertEquals(120, table.getRowHeight(3));
		assertEquals(5, table.getRowHeight(4));
	}

	@Test
	void dropOnCrossingPlacesNothing() {
		drop(0, 0, false, first);
		assertEquals(3, table.getRowCount());
		assertEquals(3, table.getColumnCount());
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				assertNull(table.getValueAt(row, column));
			}
		}
	}

	@Test
	void thumbnailDraggedToAnotherCellMoves() throws Exception {
		setTable(3, 5);
		drop(1, 1, false, first);
		// A file dragged over the table and away again ends no gesture of the table's own.
		DropTargetContext context = table.getDropTarget().getDropTargetContext();
		table.dragOver(new DropTargetDragEvent(context, center(1, 3), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
		table.dragExit(new DropTargetEvent(context));
		// Dragging with button 1 held from (1,1) starts the table's own move of that thumbnail,
		// and the local drop that follows carries no files.
		mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, center(1, 1));
		drop(1, 3, true);
		assertNull(table.getValueAt(1, 1));
		assertEquals(first.getPath(), pathAt(1, 3));
	}

	@Test
	void removeColumnAndDataShiftsTheRightColumnsLeft() throws Exception {
		setTable(3, 7);
		table.setValueAt("a", 1, 1);
		table.setValueAt("b", 1, 3);
		table.setValueAt("c", 1, 5);
		// Removes two columns starting at column 1, which are the picture column and its
		// separator. So b moves from column 3 to 1, c moves from 5 to 3, and column 3 keeps the
		// 160 picture width.
		table.removeColumnAndData(1, 2);
		assertEquals(5, table.getColumnCount());
		assertEquals("b", table.getValueAt(1, 1));
		assertEquals("c", table.getValueAt(1, 3));
		assertEquals(160, table.getColumnModel().getColumn(3).getPreferredWidth());
	}

	@Test
	void clearContentsEmptiesEveryCell() {
		drop(1, 1, false, first);
		table.setValueAt("a", 0, 2);
		table.clearContents();
		assertNull(table.getValueAt(1, 1));
		assertNull(table.getValueAt(0, 2));
	}
}
