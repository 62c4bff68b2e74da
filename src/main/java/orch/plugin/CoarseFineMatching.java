/*
 * Aligns a moving image piece against one or two fixed pieces by a coarse-to-fine search over
 * candidate offsets. A candidate grid is built inside searchBounds at a step equal to the moving
 * piece's thumbnail ratio, and each candidate is scored by mean absolute pixel difference. Each
 * pass keeps the lowest-scoring points, adds neighbours at the halved step, and scores again until
 * the step reaches zero. matchedPoint is updated after every pass. The three-image case scores
 * against two fixed pieces at once and blends the two scores.
 */
package orch.plugin;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

import orch.ImagePiece;
import orch.SearchPoint;

import sos.util.SortDouble;

/**
 * A matching class using "coarse to fine method".
 * In the end of search, reduces searching range and interval step and doing search again gradually.
 * 
 */
public class CoarseFineMatching extends Matching {

	protected Rectangle getSearchBounds(ImagePiece ipUnmove, ImagePiece ipMove,
			boolean isHorizontal) {
		// When the fixed piece's index is not below the moving piece's, the moving piece is
		// searched on its left (horizontal) or above it (vertical).
		boolean reverseUnion = (ipUnmove.getIndex() >= ipMove.getIndex());
		Rectangle rect = ipUnmove.getBounds();
		Rectangle result = new Rectangle();
		Dimension size = new Dimension();
		// Example for a width of 100, a horizontal ratio of 0.5 and a minimum ratio of 0.1:
		// size.width is 50 and minSize.width is 10. In the non-reversed horizontal case, x then
		// spans rect.x+50 up to rect.x+90, so the overlap runs from 50 down to 11 pixels.
		size.width = (int) (rect.width * horizontalOverlapRatio);
		size.height = (int) (rect.height * verticalOverlapRatio);
		Dimension minSize = new Dimension();
		minSize.width = (int) (rect.width * minOverlapRatio);
		minSize.height = (int) (rect.height * minOverlapRatio);
		if (isHorizontal) {
			if (reverseUnion) {
				result.setLocation(rect.x - rect.width + minSize.width, rect.y
						- size.height);
			} else {
				result.setLocation(rect.x + rect.width - size.width, rect.y
						- size.height);
			}
			// Vertically, the range covers a shift of size.height up or down.
			result.setSize(size.width - minSize.width, size.height * 2);
		} else {
			if (reverseUnion) {
				result.setLocation(rect.x - size.width, rect.y - rect.height
						+ minSize.height);
			} else {
				result.setLocation(rect.x - size.width, rect.y + rect.height
						- size.height);
			}
			result.setSize(size.width * 2, size.height - minSize.height);
		}
		return result;
	}

	protected void matchThreeImage(ImagePiece ipUnmove, ImagePiece ipMove, ImagePiece ipSub, boolean isHorizontal) {
		// With a ratio of 8, passes run at steps 8, 4, 2 and 1. The points built after the last
		// pass are not scored.
		int step = ipMove.getThumbnailOriginalRatio();
		// Index i of both arrays holds the same location, once with the overlap on each fixed
		// piece.
		SearchPoint[][] points = getSearchPoints(ipUnmove.getBounds(), ipMove.getBounds(), ipSub.getBounds(), step);
		SearchPoint[] pointsMain = points[0];
		SearchPoint[] pointsSub = points[1];
		double currentFitness = 0.0D;
		do {
			double[] fitnesses = new double[pointsMain.length];
			// Positions left unscored by a pause sort last.
			Arrays.fill(fitnesses, Double.MAX_VALUE);
			for (int i = 0; i < fitnesses.length && !pauseFlag; i++) {
				currentFitness = calcFitness(ipUnmove, ipMove, pointsMain[i], step);
				// Scored first, so that a neighbour point has its sub overlap stored before the
				// weights are taken.
				double subFitness = calcFitness(ipSub, ipMove, pointsSub[i], step);
				// Blends the two scores by each overlap's share of getRectSize. For example, sizes
				// 300 and 100 give 0.75 times the main score plus 0.25 times the sub score.
				double ratioPre = 1.0D * pointsMain[i].getRectSize()
						/ (pointsMain[i].getRectSize()
								+ pointsSub[i].getRectSize());
				fitnesses[i] = ratioPre * currentFitness 
						+ (1.0D - ratioPre) * subFitness;
			}
			SortDouble sd = new SortDouble(fitnesses);
			// Index 0 of the order is taken as the best, which is the smallest difference, since
			// unscored MAX_VALUE entries sort last.
			this.matchedPoint = pointsMain[sd.getOrder(0)].getLocation();
			drawRects(ipUnmove, ipMove, ipSub, pointsMain[sd.getOrder(0)], pointsSub[sd.getOrder(0)]);
			step /= 2;
			// Both arrays are rebuilt from the same order, so their indices stay paired.
			pointsMain = sortSearchPoints(sd, pointsMain, step);
			pointsSub = sortSearchPoints(sd, pointsSub, step);
			ipUnmove.clearRGB();
			ipMove.clearRGB();
		} while (0 < step && !pauseFlag);

	}

	protected void matchTwoImage(ImagePiece ipUnmove, ImagePiece ipMove, boolean isHorizontal) {
		int step = ipMove.getThumbnailOriginalRatio();
		SearchPoint[] pointsMain = getSearchPoints(ipUnmove.getBounds(), ipMove.getBounds(), step);
		do {
			double[] fitnesses = new double[pointsMain.length];
			for (int i = 0; i < fitnesses.length; i++) {
				fitnesses[i] = calcFitness(ipUnmove, ipMove, pointsMain[i], step);
			}
			SortDouble sd = new SortDouble(fitnesses);
			this.matchedPoint = pointsMain[sd.getOrder(0)].getLocation();
			drawRects(ipUnmove, ipMove, null, pointsMain[sd.getOrder(0)], null);
			step /= 2;
			pointsMain = sortSearchPoints(sd, pointsMain, step);
			ipUnmove.clearRGB();
			ipMove.clearRGB();
		} while (0 < step && !pauseFlag);

	}

	private SearchPoint[] getSearchPoints(Rectangle rect1, Rectangle rect2, int step) {
		// The capacity is only a size hint from the grid size.
		ArrayList<SearchPoint> tempList = new ArrayList<SearchPoint>(
				this.searchBounds.width * this.searchBounds.height / (step * step));
		for (int y = this.searchBounds.y; y < this.searchBounds.y + this.searchBounds.height; y += step) {
			for (int x = this.searchBounds.x; x < this.searchBounds.x + this.searchBounds.width; x += step) {
				// rect2 is moved in place to each candidate location.
				rect2.setLocation(x, y);
				Rectangle intersectRect = rect1.intersection(rect2);
				// Candidates with no overlap with the fixed piece are dropped, so every returned
				// point carries a non-empty intersection.
				if (0 < intersectRect.width*intersectRect.height) {
					SearchPoint searchPoint = new SearchPoint(x, y);
					searchPoint.setIntersectRect(intersectRect);
					tempList.add(searchPoint);
				}
			}
		}
		SearchPoint[] result = new SearchPoint[tempList.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = tempList.get(i);
		return result;
	}

	private SearchPoint[][] getSearchPoints(Rectangle rect1, Rectangle rect2, Rectangle rect3, int step) {
		// One entry for each grid position; a side that is no multiple of step ends on a part step.
		int gridSize = ((this.searchBounds.width + step - 1) / step) * ((this.searchBounds.height + step - 1) / step);
		SearchPoint[] tempList1 = new SearchPoint[gridSize];
		SearchPoint[] tempList2 = new SearchPoint[gridSize];
		int count = 0;
		for (int y = this.searchBounds.y; y < this.searchBounds.y + this.searchBounds.height; y += step) {
			for (int x = this.searchBounds.x; x < this.searchBounds.x + this.searchBounds.width; x += step) {
				rect2.setLocation(x, y);
				Rectangle intersectRect1 = rect1.intersection(rect2);
				rect2.setLocation(x, y);
				Rectangle intersectRect2 = rect3.intersection(rect2);
				// A candidate is kept only if it overlaps both fixed pieces. The product is taken in
				// long, as two overlap areas multiplied pass the int range.
				if (0 < (long)intersectRect1.width*intersectRect1.height*intersectRect2.width*intersectRect2.height) {
					SearchPoint searchPoint1 = new SearchPoint(x, y);
					searchPoint1.setIntersectRect(intersectRect1);
					SearchPoint searchPoint2 = new SearchPoint(searchPoint1.getLocation());
					searchPoint2.setIntersectRect(intersectRect2);
					tempList1[count] = searchPoint1;
					tempList2[count] = searchPoint2;
					count++;
				}
			}
		}
		// Copies the first count entries so both rows are trimmed to the kept candidates.
		SearchPoint[][] result = new SearchPoint[2][count];
		for (int i = 0; i < count; i++) {
			result[0][i] = tempList1[i];
			result[1][i] = tempList2[i];
		}
		return result;
	}

	/**
	 * Keeps the best sixteenth of the points, at least one, or only the single best at step 1.
	 * Each one gets neighbours at +step right, down and diagonal, so 64 points become 16.
	 */
	private SearchPoint[] sortSearchPoints(SortDouble sd, SearchPoint[] points, int step) {
		int newN;
		if (step==1) {
			newN = 1;
		} else {
			newN = Math.max(1, points.length / 16);
		}
		// The result holds four blocks of newN: the kept points, then the right, down and diagonal
		// neighbours.
		SearchPoint[] result = new SearchPoint[newN * 4];
		for (int i = 0; i < newN; i++) {
			int index = sd.getOrder(i);
			result[i] = points[index];
		}
		int offset = newN;
		// New neighbour points carry no intersection rectangle, so calcFitness works it out on
		// first use.
		for (int i = 0; i < newN; i++) {
			Point loc = result[i].getLocation();
			result[i + offset] = new SearchPoint(loc.x + step, loc.y);
		}
		offset = newN * 2;
		for (int i = 0; i < newN; i++) {
			Point loc = result[i].getLocation();
			result[i + offset] = new SearchPoint(loc.x, loc.y + step);
		}
		offset = newN * 3;
		for (int i = 0; i < newN; i++) {
			Point loc = result[i].getLocation();
			result[i + offset] = new SearchPoint(loc.x + step, loc.y + step);
		}
		return result;
	}

	private double calcFitness(ImagePiece ipFixed, ImagePiece ipFloppy, SearchPoint searchPoint, int step) {
		// A point that reports itself saturated returns its stored fitness without sampling
		// pixels.
		if (searchPoint.isSaturated()) {
			return searchPoint.getSaturatedFitness();
		}
		double result;
		Rectangle rectFixed = ipFixed.getBounds();
		Rectangle rectFloppy = ipFloppy.getBounds();
		int[] grayFixed = ipFixed.getPixelsData(step);
		int[] grayFloppy = ipFloppy.getPixelsData(step);
		// The moving piece's bounds are moved to the candidate location before the overlap is
		// measured against them.
		rectFloppy.setLocation(searchPoint.getLocation());

		Rectangle interRect = searchPoint.getIntersectRect();
		if (interRect==null) {
			interRect = rectFixed.intersection(rectFloppy);
			searchPoint.setIntersectRect(interRect);
		}
		int sum = 0;
		int count = 0;
		// Both pixel arrays are indexed row-major with their piece's bounds width. For example, an
		// overlap at (110,20) on a piece at (100,0) that is 100 wide starts at 10 + 20*100 = 2010.
		int offStart1 = (interRect.x - rectFixed.x) + (interRect.y - rectFixed.y) * rectFixed.width;
		int offStart2 = (interRect.x - rectFloppy.x) + (interRect.y - rectFloppy.y) * rectFloppy.width;
		for (int y = interRect.y; y < interRect.y + interRect.height; y += step) {
			int off1 = offStart1 + (y - interRect.y) * rectFixed.width;
			int off2 = offStart2 + (y - interRect.y) * rectFloppy.width;
			for (int x = interRect.x; x < interRect.x + interRect.width; x += step) {
				sum += Math.abs(grayFixed[off1] - grayFloppy[off2]);
				count++;
				// Sampling every step-th pixel in both directions keeps coarse passes cheap,
				// matching the grid step.
				off1 += step;
				off2 += step;
			}
		}
		// mean absolute difference over the sampled overlap
		result = 1.0D * sum / count;
		return result;
	}

}
