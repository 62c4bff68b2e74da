/*
 * Shows a grid of image thumbnails in which even rows and columns are thin spacers and odd ones
 * hold images, and accepts image files dropped from outside or images dragged within the table.
 * Moving the pointer over the table selects the cell under it, and drop uses that selection as its
 * target. mouseDragged records where an internal drag starts, so that drop can find and empty the
 * source cell. A drop on a spacer beside image cells inserts a new spacer and image pair, and
 * applyCellSize then restores the sizes.
 */
package orch;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.Serializable;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class JDropableTable extends JTable implements DropTargetListener, MouseMotionListener, Serializable {
	
	/**
	 * Created in the constructor with this table as its listener and copy-or-move as the accepted
	 * actions.
	 */
	private DropTarget dropTarget = null;
	/**
	 * Set by mouseDragged and dragOver, and cleared when a drop finishes or a drag leaves the
	 * table. While it is set, startPoint keeps the point where the current gesture began.
	 */
	private boolean dragging;
	private Point startPoint;
	
	/**
	 * コンストラクタ
	 */
	public JDropableTable() {
		// セルのデフォルトエディタを初期化
		setDefaultEditor(Object.class, null);
		
		// マウスモーションリスナを登録する
		addMouseMotionListener(this);
		//　デフォルトの DropTarget を生成
		dropTarget = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
	}

	
	/**
	 * セルのサイズを再設定します
	 */
	public void applyCellSize() {
        TableColumnModel model = getColumnModel();
        for (int i = 0; i < getColumnCount(); i++) {
            TableColumn Tcol = model.getColumn(i);
            
            // Even columns and rows are 5-pixel spacers and odd ones are sized 160 by 120, the
            // thumbnail size used by drop, which tells the two kinds apart by this same parity.
            if ((i % 2) == 0) {
	            Tcol.setMinWidth(5);
	            Tcol.setPreferredWidth(5);
            } else {
	            Tcol.setPreferredWidth(160);
            }
        }
        for (int i = 0; i < getRowCount(); i++) {
            if ((i % 2) == 0) {
	            setRowHeight(i, 5);
            } else {
	            setRowHeight(i, 120);
            }
        }
	}

    /**
     * テーブルにあるイメージを解放します。
     */
    public void clearContents() {
		for (int y = 0; y < getRowCount(); y++) {
		    for (int x = 0; x < getColumnCount(); x++) {
				setValueAt(null, y, x);
		    }
		}
    }

    /**
     * 現在のドロップターゲット表示を更新します。
     */
    private void changeSelectedCell(Point p) {
		// dragOver and mouseMoved both call this, so the cell last hovered is the one drop reads
		// back as its target.
		int rowIndex = rowAtPoint(p);
		int columnIndex = columnAtPoint(p);
		changeSelection(rowIndex, columnIndex, false, false);
    }
 
	/**
	 * テーブルの行と列の数を設定します
	 * @param row　行数
	 * @param column　列数
	 */
	public void setTable(int row, int column) {
		// The cast needs a DefaultTableModel, which is what a JTable built with no arguments has;
		// applyCellSize resizes the new rows and columns.
		DefaultTableModel model = (DefaultTableModel)getModel();
		model.setColumnCount(column);
		model.setRowCount(row);
		applyCellSize();
	}


	/**
	 * ドラッグ中フラグを返します。
	 * @return　ドラッグ中フラグ
	 */
	public boolean isDragging() {
		return dragging;
	}


	/**
	 * ドラッグ中フラグを設定します
	 * @param value ドラッグ中フラグ
	 */
	public void setDragging(boolean value) {
		dragging = value;
	}
	
	
	/**
	 * もっとも左の列のインデックスが0として,指定された列から指定数の列を削除し、データを詰めます
	 * 
	 * @param colIndex 0ベースの省略する列のインデックス
	 * @param nColumn 省略する列の数
	 */
	public void removeColumnAndData(int colIndex, int nColumn) {
		DefaultTableModel model = (DefaultTableModel)getModel();
		
		int oldColumnCount = model.getColumnCount();
        
		// Copies every later column nColumn places to the left, then trims the tail. With 7
		// columns, colIndex 3 and nColumn 2, column 5 goes to 3, column 6 goes to 4, and the count
		// drops to 5.
		for (int x = colIndex + nColumn; x < getColumnCount(); x++) {
			for (int y = 0; y < model.getRowCount(); y++) {
				Object data = model.getValueAt(y, x);
				model.setValueAt(data, y, x - nColumn);
			}
		}
		model.setColumnCount(oldColumnCount - nColumn);
		applyCellSize();
	}
	
	public void dragEnter(DropTargetDragEvent e) {
	    e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void drop(DropTargetDropEvent e) {
        // ドロップを受け入れる
        e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
        try {
            // ドロップ操作がコピーか移動かをチェックする
            if ((e.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
            	// 選択セルが画像用の行・列にあるかを判定する
            	boolean canvasRow = (getSelectedRow()%2)!=0;
            	boolean canvasColumn = (getSelectedColumn()%2)!=0;
            	
            	if ((!canvasRow) && (!canvasColumn)) {
                    e.dropComplete(true);
                    dragging = false;
            		return;
            	}

            	File file = null;

				// An internal drag moves the image: the piece under startPoint is taken and its
				// cell is cleared before any insertion. An empty source leaves file null, so
				// nothing is placed. An external drag must carry a file list, and only its first
				// file is used.
				if (e.isLocalTransfer()) {
					int sourceRowIndex = rowAtPoint(startPoint);
					int sourceColumnIndex = columnAtPoint(startPoint);
					ImagePiece tn = (ImagePiece)getModel().getValueAt(sourceRowIndex, sourceColumnIndex);
					if ((tn != null) && tn.hasImage()) {
						file = new File(tn.getPath());
						getModel().setValueAt(null, sourceRowIndex, sourceColumnIndex);
					} else {
						file = null;
					}
				} else {
	            	Transferable trans = e.getTransferable();
	                List list = (List)trans.getTransferData(DataFlavor.javaFileListFlavor);
	                file = (File)list.get(0);
				}
            	
            	if (file != null) {
                    // サムネイルを生成する
		            ImagePiece thumbnail = new ImagePiece(160, 120, file);
		            int targetRow = getSelectedRow();
		            int targetColumn = getSelectedColumn();
		            
		            // Exactly one odd index means a spacer lying beside image cells, so a pair is
		            // inserted there; when both indexes are odd, the cell's content is simply
		            // replaced.
		            if (canvasRow ^ canvasColumn) {
		            	// 新しい行または列を挿入する
			    		DefaultTableModel model = (DefaultTableModel)getModel();
			            
		            	if (canvasRow) {
		            		// 画像用の行だけにある場合、列を追加します。
		            		// 列を追加する前の、列の数
		            		int oldColumnCount = model.getColumnCount();
		            		model.setColumnCount(oldColumnCount + 2);
		            		
		            		// With 5 columns and a drop on spacer column 2, the count becomes 7,
		            		// column 3 is copied to 5, and targetColumn becomes 3 and is cleared,
		            		// between spacers 2 and 4.
		            		for (int x = oldColumnCount - 2; x > targetColumn; x -= 2) {
		            			for (int y = 0; y < model.getRowCount(); y++) {
		            				Object data = model.getValueAt(y, x);
		            				model.setValueAt(data, y, x + 2);
		            			}
		            		}
		            		targetColumn++;
	            			for (int y = 0; y < model.getRowCount(); y++) {
	            				model.setValueAt(null, y, targetColumn);
	            			}
		            	} else {
		            		// 画像用の列だけにある場合、行を追加します。
		            		Object[] obj = new Object[model.getColumnCount()];
		            		// Dropping on row 2 inserts new rows 2 and 3, pushes the old row 2
		            		// down to 4, and makes targetRow 3, an image row.
		            		model.insertRow(targetRow, obj);
		            		model.insertRow(targetRow, obj);
		            		targetRow++;
		            	}
			            applyCellSize();
		            }
		            getModel().setValueAt(thumbnail, targetRow, targetColumn);
            	}
            	e.dropComplete(true);
				
            } else {
                e.dropComplete(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            e.dropComplete(false);
        }
        // The early return clears the flag itself, so every path through drop ends with it reset.
        dragging = false;
    }

    public void dragExit(DropTargetEvent e) {
    	dragging = false;
    }
	
    public void dragOver(DropTargetDragEvent e) {
	    changeSelectedCell(e.getLocation());
	    dragging = true;
    }
	
    public void dropActionChanged(DropTargetDragEvent e) {}

	public void mouseDragged(MouseEvent evt) {
		if (dragging == false) {
			dragging = true;
			startPoint = evt.getPoint();
		}
	}

	public void mouseMoved(MouseEvent evt) {
		changeSelectedCell(evt.getPoint());
    }

}
