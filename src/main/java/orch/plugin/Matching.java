package orch.plugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

import orch.ImagePiece;
import orch.SearchPoint;

/**
 * Base of the matching plug-ins: finds where a moving piece fits beside a fixed one (and the
 * piece above it, the sub image), in mosaic coordinates.
 */
public abstract class Matching {
	/** Locations of the moving piece to be tried. */
	protected Rectangle searchBounds;
	/** The best location found so far. */
	protected Point matchedPoint;
	/** Set by pause from another thread; a running match then ends with its best point so far. */
	protected volatile boolean pauseFlag = false;
	/** The four neighbour steps: right, down, left, up. */
	protected final int[] dX = {1, 0, -1, 0};
	protected final int[] dY = {0, 1, 0, -1};
	protected double horizontalOverlapRatio = 0.3;
	protected double verticalOverlapRatio = 0.3;
	protected double minOverlapRatio = 0.1;
	private JComponent canvas = null;

	protected abstract Rectangle getSearchBounds(ImagePiece ipUnmove, ImagePiece ipMove, boolean isHorizontal);

	protected abstract void matchThreeImage(ImagePiece ipUnmove, ImagePiece ipMove, ImagePiece ipSub, boolean isHorizontal);

	protected abstract void matchTwoImage(ImagePiece ipUnmove, ImagePiece ipMove, boolean isHorizontal);

	/**
	 * @param ipSub the piece above ipMove, or null
	 * @param isHorizontal true when ipMove lies beside ipUnmove, false when below it
	 * @return where ipMove fits, in mosaic coordinates
	 */
	public Point match(ImagePiece ipUnmove, ImagePiece ipMove, ImagePiece ipSub, boolean isHorizontal) {
		pauseFlag = false;
		searchBounds = getSearchBounds(ipUnmove, ipMove, isHorizontal);
		if (ipSub != null) {
			matchThreeImage(ipUnmove, ipMove, ipSub, isHorizontal);
		} else {
			matchTwoImage(ipUnmove, ipMove, isHorizontal);
		}
		return matchedPoint;
	}

	public void pause() {
		pauseFlag = true;
	}

	/**
	 * @param canvas the component the progress is drawn on
	 */
	public void setCanvas(JComponent canvas) {
		this.canvas = canvas;
	}

	/**
	 * Draws the fixed pieces, the moving piece at matchedPoint and the overlaps of the given
	 * points, scaled down to thumbnail size.
	 */
	protected void drawRects(ImagePiece ipUnmove, ImagePiece ipMove, ImagePiece ipSub, SearchPoint pointMain, SearchPoint pointSub) {
		Graphics2D g = (canvas == null) ? null : (Graphics2D)canvas.getGraphics();
		if (g == null) {
			return;
		}
		g.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		g.translate(20, 20);
		double scale = 1.0 / ipUnmove.getThumbnailOriginalRatio();
		g.scale(scale, scale);
		g.setColor(Color.BLACK);
		g.draw(ipUnmove.getBounds());
		if (ipSub != null) {
			g.draw(ipSub.getBounds());
		}
		Rectangle moving = ipMove.getBounds();
		moving.setLocation(matchedPoint);
		g.setColor(Color.BLUE);
		g.draw(moving);
		g.setColor(Color.RED);
		for (SearchPoint point : new SearchPoint[] {pointMain, pointSub}) {
			if ((point != null) && (point.getIntersectRect() != null)) {
				g.draw(point.getIntersectRect());
			}
		}
		g.dispose();
	}
}
