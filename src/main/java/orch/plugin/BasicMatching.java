/*
 * Finds the offset of a movable piece against a fixed piece, and optionally against a second fixed
 * piece as well, by a coarse-to-fine exhaustive search over each top-left position in the
 * inherited searchBounds. Each pass scores the candidates by mean absolute pixel difference on a
 * sample, keeps the best quarter and doubles the sample size. Passes continue until fewer than two
 * candidates remain or pauseFlag is set. Each pass stores its best position in matchedPoint and
 * draws it. calcFitness caches any score computed from every index, so later passes reuse it.
 */
package orch.plugin;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

import orch.ImagePiece;
import orch.SearchPoint;

import sos.util.SortDouble;

public class BasicMatching extends Matching {

    @Override
    protected Rectangle getSearchBounds(ImagePiece ipUnmove, ImagePiece ipMove, boolean isHorizontal) {
    	// For a fixed piece at (0, 0) that is 400 by 300, joined horizontally, range is 225. The
    	// strip starts at (200, -225) for a later piece or at (-400, -225) for an earlier one, and
    	// is 200 wide and 450 tall either way.
    	boolean reverseUnion = (ipUnmove.getIndex() >= ipMove.getIndex());
		Rectangle rect = ipUnmove.getBounds();
        Rectangle result = new Rectangle();
        double overlapRatio = 0.75;
		if (isHorizontal) {
            int range = (int)(rect.height * overlapRatio);
            if (reverseUnion) {
                result.setLocation(rect.x - rect.width, rect.y - range);
    		} else {
                result.setLocation(rect.x + (rect.width / 2), rect.y - range);
    		}
            result.setSize(rect.width - (rect.width / 2), range * 2);
		} else {
			// Vertical joins mirror this: the strip spans 75 percent of the width to each side and
			// half a height.
			int range = (int)(rect.width * overlapRatio);
    		if (reverseUnion) {
                result.setLocation(rect.x - range, rect.y - rect.height);
    		} else {
                result.setLocation(rect.x - range, rect.y + (rect.height / 2));
            }
            result.setSize(range * 2, rect.height - (rect.height / 2));
		}
		return  result;
	}

	// The movable image is matched against the unmovable image and the sub image together.
    @Override
	protected void matchThreeImage(ImagePiece ipUnmove, ImagePiece ipMove, ImagePiece ipSub, boolean isHorizontal) {
		// The two arrays are aligned, so the same index is one candidate position, scored against
		// the fixed piece and against the sub piece.
		SearchPoint[][] points = getSearchPoints(ipUnmove.getBounds(), ipMove.getBounds(), ipSub.getBounds());
		SearchPoint[] pointsMain = points[0];
		SearchPoint[] pointsSub = points[1]; // the sub image is placed at the same relative to the main image.
	
		double[] fitnesses = new double[pointsMain.length];
		double currentFitness = 0;
	
		// In all accuracies, we measure all remaining indices.
		int step = 64;
	    do {
		    // Positions left unscored by a pause sort last.
		    Arrays.fill(fitnesses, Double.MAX_VALUE);
		    // Both overlaps count equally, and a lower score is better.
		    for (int i = 0; (i < fitnesses.length) && (pauseFlag == false); i++) {
			    currentFitness = calcFitness(ipUnmove, ipMove, pointsMain[i], step);
			    double ratioPre = 0.5;
				fitnesses[i] = ratioPre * currentFitness
				        + (1 - ratioPre) * calcFitness(ipSub, ipMove, pointsSub[i], step);
		    }
		    SortDouble sd = new SortDouble(fitnesses);
		
		    // sd is sorted in ascending order.
		    // sd.getOrder(0) is the index of the min value.
		    this.matchedPoint = pointsMain[sd.getOrder(0)].getLocation();
			drawRects(ipUnmove, ipMove, ipSub, pointsMain[sd.getOrder(0)], pointsSub[sd.getOrder(0)]);
		
			// Both arrays are reordered by the same sort so that they stay aligned.
			pointsMain = sortSearchPoints(sd, pointsMain);
			pointsSub = sortSearchPoints(sd, pointsSub);
		
			fitnesses = new double[pointsMain.length];
			// With 1000 candidates, the passes score 1000, 250, 62, 15 and 3 positions using 64,
			// 128, 256, 512 and 1024 samples. A quarter of 3 is 0, so the loop stops after the
			// pass on 3.
			step *= 2;
		} while (1 < fitnesses.length && !pauseFlag);
	}

    @Override
	protected void matchTwoImage(ImagePiece ipUnmove, ImagePiece ipMove, boolean isHorizontal) {
		SearchPoint[] pointsMain = getSearchPoints(ipUnmove.getBounds(), ipMove.getBounds());
		double[] fitnesses = new double[pointsMain.length];

		// The number of sampled pixels doubles on each pass.
		int step = 64;
	    do {
		    // Here a pause is checked only between passes, so every pass scores all of its
		    // candidates.
		    for (int i = 0; i < fitnesses.length; i++) {
			    fitnesses[i] = calcFitness(ipUnmove, ipMove, pointsMain[i], step);
		    }
	    	SortDouble sd = new SortDouble(fitnesses);

		    // sd is sorted in ascending order.
		    // sd.getOrder(0) is the index of the min value.
		    this.matchedPoint = pointsMain[sd.getOrder(0)].getLocation();
			drawRects(ipUnmove, ipMove, null, pointsMain[sd.getOrder(0)], null);

			pointsMain = sortSearchPoints(sd, pointsMain);
			
			fitnesses = new double[pointsMain.length];
			step *= 2;
		} while (1 < fitnesses.length && !pauseFlag);
	}

	private SearchPoint[] getSearchPoints(Rectangle rect1, Rectangle rect2) {
		int count;
		ArrayList<SearchPoint> tempList = new ArrayList<SearchPoint>(searchBounds.width*searchBounds.height);
		
		for (int y = searchBounds.y; y < searchBounds.y + searchBounds.height; y++) {
			for (int x = searchBounds.x; x < searchBounds.x + searchBounds.width; x++) {
				// rect2 is moved to each position in turn. A position is kept when the
				// intersection's width times height is positive.
				rect2.setLocation(x, y);
				Rectangle intersectRect = rect1.intersection(rect2);
                if (0 < intersectRect.width * intersectRect.height) {
                	SearchPoint searchPoint = new SearchPoint(x, y);
                    searchPoint.setIntersectRect(intersectRect);
                    tempList.add(searchPoint);
                }
			}
		}
		
		count = tempList.size();
		
		SearchPoint[] result =  new SearchPoint[count];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = tempList.get(i);
		}
		return result;
	}

	private SearchPoint[][] getSearchPoints(Rectangle rect1, Rectangle rect2, Rectangle rect3) {
		int count = 0;
		// Sized for every strip position; count tracks the filled prefix, and only that prefix is
		// copied into the result.
		SearchPoint[] tempList1 = new SearchPoint[searchBounds.width*searchBounds.height];
		SearchPoint[] tempList2 = new SearchPoint[searchBounds.width*searchBounds.height];
		
		for (int y = searchBounds.y; y < searchBounds.y + searchBounds.height; y++) {
			for (int x = searchBounds.x; x < searchBounds.x + searchBounds.width; x++) {
				// The intersection region is calculated on 2 image bounds.
				rect2.setLocation(x, y);
				Rectangle intersectRect1 = rect1.intersection(rect2);
				rect2.setLocation(x, y);
				Rectangle intersectRect2 = rect3.intersection(rect2);
                // The product, taken in long as it passes the int range, is positive only if both
                // overlaps are non-empty. The two arrays stay aligned, so the same index refers to
                // the same position in each.
                if (0 < (long)intersectRect1.width * intersectRect1.height * intersectRect2.width * intersectRect2.height) {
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
		
		SearchPoint[][] result =  new SearchPoint[2][count];
		
		for (int i = 0; i < count; i++) {
			result[0][i] = tempList1[i];
			result[1][i] = tempList2[i];
		}
		return result;
	}

	private SearchPoint[] sortSearchPoints(SortDouble sd, SearchPoint[] points) {
		// Keeps the first quarter in sorted order, rounded down, so fewer than 4 points give an
		// empty array.
		SearchPoint[] result = new SearchPoint[points.length / 4];
		
		for (int i = 0; i < result.length; i++) {
			int index = sd.getOrder(i);
			result[i] = points[index];
		}
		return result;
	}

	private double calcFitness(ImagePiece ipFixed, ImagePiece ipFloppy, SearchPoint searchPoint, int step) 
	{
		// The General function comparing two images. It measures the differnence values of each pixels.
		if (searchPoint.isSaturated()) {
			return searchPoint.getSaturatedFitness();
		}
	
	    Rectangle interRect = searchPoint.getIntersectRect();
	    Rectangle rectFixed = ipFixed.getBounds();
	    Rectangle rectFloppy = ipFloppy.getBounds();
	    
		int[] grayFixed = ipFixed.getPixelsData();
		int[] grayFloppy = ipFloppy.getPixelsData();

		rectFloppy.setLocation(searchPoint.getLocation());
	
		int sum = 0;
		int count = 0;
		// Samples indexes spread evenly: for a size of 10000 and a step of 64, linearStep is 156,
		// and indexes 0 to 9984 give 65 samples. Each index maps row-major into the intersection,
		// and from there into each piece's pixel array relative to that piece's bounds, with the
		// moving piece placed at the search point.
		int linearStep = searchPoint.getRectSize() / step;
		if (linearStep < 1) linearStep = 1; 
	
		for (int i = 0; i < searchPoint.getRectSize(); i += linearStep) {
			int x = interRect.x + (i % interRect.width);
			int y = interRect.y + (i / interRect.width);
			int off1 = (x - rectFixed.x) + (y - rectFixed.y) * rectFixed.width;
			int off2 = (x - rectFloppy.x) + (y - rectFloppy.y) * rectFloppy.width;
			sum += Math.abs(grayFixed[off1] - grayFloppy[off2]);
			count++;
		}
		
		double result = (1.0 * sum) / count;
		
		// Only a score that used every index is cached, and isSaturated then returns it without
		// recomputing.
		if (linearStep == 1) {
			searchPoint.setSaturatedFitness(result);
		}
		
		return result;
	}

}
