/*
 * Finds where a movable image piece overlaps a fixed one by sliding a small window of the fixed
 * piece over a search strip and scoring each position against a histogram taken from the movable
 * piece. getSearchBounds sizes both pieces' windows and returns the strip. matchTwoImage reads the
 * inherited searchBounds, runs findBestCollatedPoint once per reference histogram and stores the
 * better top-left in matchedPoint. The search spreads outward from the strip's top-left, using
 * canSkip to pass over positions without scoring them.
 */
package orch.plugin;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;

import orch.ImagePiece;

import sos.util.MinMaxDouble;

public class ActiveSearchMatching extends Matching {

    @Override
    protected Rectangle getSearchBounds(ImagePiece ipUnmove, ImagePiece ipMove, boolean isHorizontal) {
		// True when the fixed piece's index is not below the moving piece's; the strip then starts
		// at the zero edge instead of ending at the far edge.
		boolean reverseUnion = (ipUnmove.getIndex() >= ipMove.getIndex());
		Rectangle rect = ipUnmove.getBounds();
        Rectangle result = new Rectangle();
        double overlapRatio = 0.60;

        // Horizontal joins use a window 5 percent wide and 40 percent tall. range is 60 percent of
        // the width, for example 600 for a piece 1000 wide, and the strip is reduced by the
        // window's width and height.
        if (isHorizontal) {
			ipUnmove.setPartialSize(0.05, 1.0 - overlapRatio);
			ipMove.setPartialSize(0.05, 1.0 - overlapRatio);
			Rectangle partial = ipUnmove.getPartialBounds();
            int range = (int)(overlapRatio * rect.width);
            if (reverseUnion) {
                result.setLocation(0, rect.y);
    		} else {
                result.setLocation(rect.x + rect.width - range, rect.y);
    		}
            result.setSize(range - partial.width, rect.height - partial.height);
		} else { // if vertical
			ipUnmove.setPartialSize(1.0 - overlapRatio, 0.05);
			ipMove.setPartialSize(1.0 - overlapRatio, 0.05);
			Rectangle partial = ipUnmove.getPartialBounds();
            int range = (int)(overlapRatio * rect.height);
            if (reverseUnion) {
                result.setLocation(rect.x, 0);
    		} else {
                result.setLocation(rect.x, rect.y + rect.height - range);
    		}
            result.setSize(rect.width - partial.width, range - partial.height);
		}
		
		return result;
	}

	// The sub image is ignored; only the unmovable and movable images are matched.
    @Override
	protected void matchThreeImage(ImagePiece ipUnmove, ImagePiece ipMove, ImagePiece ipSub, boolean isHorizontal) {
		matchTwoImage(ipUnmove, ipMove, isHorizontal);
	}
	
    @Override
	protected void matchTwoImage(ImagePiece ipUnmove, ImagePiece ipMove, boolean isHorizontal) {
        Point p = new Point();
        int direction = 0;
        
		// direction is 1 or 3 when horizontal and 0 or 2 when vertical, depending on which piece
		// comes first by index. p shifts back by one strip height or width; it is set only when
		// the fixed piece comes first and is added only if the second histogram wins.
		if (isHorizontal) { // if Horizontal
			if (ipUnmove.getIndex() < ipMove.getIndex()) {
	        	direction = 1;
	            p.setLocation(0, -searchBounds.height);
			} else {
	        	direction = 3;
			}
		} else { // if vertical
			if (ipUnmove.getIndex() < ipMove.getIndex()) {
	        	direction = 0;
	            p.setLocation(-searchBounds.width, 0);
			} else {
	        	direction = 2;
			}
		}
		
        int[][] reference = ipMove.getReferenceHistogram(direction);
        // reference[0] is the first referenced line histogram belonged to the two images.
        // reference[1] is the second referenced line histogram belonged to the two images.
		
        // Active Search is run with each histogram and the better value is taken.
        CollatedPoint[] best = new CollatedPoint[2];
        double maxCandidate = 0.80;
        
        // The second search starts from the first search's best score as its threshold. On a tie,
        // the first position is kept.
        best[0] = findBestCollatedPoint(ipUnmove, ipMove, reference[0], maxCandidate);
		maxCandidate = best[0].value;

        best[1] = findBestCollatedPoint(ipUnmove, ipMove, reference[1], maxCandidate);
        
	    matchedPoint = best[0].rect.getLocation();
        if (best[0].value < best[1].value)  {
        	matchedPoint = best[1].rect.getLocation();
        	matchedPoint.x += p.x;
        	matchedPoint.y += p.y;
        }
	}

	private CollatedPoint findBestCollatedPoint(ImagePiece ipUnmove, ImagePiece ipMove, int[] reference, double maxCandidate) {
		// One flag per strip position, row-major from the strip origin: for a strip at (100, 50)
		// that is 20 wide, position (103, 52) is flag 3 + 2*20 = 43.
		boolean[] searched = new boolean[searchBounds.width*searchBounds.height];
        LinkedList<Rectangle> expandRegion = new LinkedList<Rectangle>();
        LinkedList<CollatedPoint> collations = new LinkedList<CollatedPoint>();
		int maxX = searchBounds.x + searchBounds.width;
		int maxY = searchBounds.y + searchBounds.height;
		Rectangle matched = null;		

		{// Set the initial search point (Top Left).
			ipUnmove.setPartialLocation(searchBounds.x, searchBounds.y);
			matched = ipUnmove.getPartialBounds();
			double currentSimilarity = ipUnmove.collate(reference);
System.out.println(currentSimilarity);
            collations.add(new CollatedPoint(ipUnmove.getPartialBounds(), currentSimilarity, 0));       
            // The maximum starts from the similarity of the initial point.
			 MinMaxDouble mmd = new MinMaxDouble();
			mmd.setInit(currentSimilarity);

            int searchCount = 0;
            // Each scored position in collations becomes a seed in turn. The inner loop floods
            // outward from it through the four dX and dY offsets, and the flags stop any position
            // from being visited twice.
            do {
	            CollatedPoint cp = collations.removeFirst();
	            Rectangle currentRefRect = cp.rect;
	            currentSimilarity = cp.value;

	            expandRegion.add(currentRefRect);

				do {
					Rectangle rect = expandRegion.removeFirst();
					for (int j = 0; j < 4; j++) {
						int x = rect.x + dX[j];
						int y = rect.y + dY[j];
						// Once pauseFlag is set, nothing more is queued, so both queues drain and
						// the best result so far is returned.
						if (pauseFlag) break;
						if ((searchBounds.x > x) || (x >= maxX) || (searchBounds.y > y) || (y >= maxY)) continue;
						int index = (x - searchBounds.x) + (y - searchBounds.y) * searchBounds.width;
						if (searched[index]) continue;
						searched[index] = true;
						
						// The reference rectangle is moved to the given position
						ipUnmove.setPartialLocation(x, y);
		                
						// Skipped positions only carry the flood onward, while scored positions
						// are queued as new seeds.
						if (ipUnmove.canSkip(currentRefRect, currentSimilarity, maxCandidate)) {
							// Collation can be skipped here; only expand the region
							expandRegion.add(ipUnmove.getPartialBounds());
						} else {
							searchCount++;
							double similarity = ipUnmove.collate(reference);
				            collations.add(new CollatedPoint(ipUnmove.getPartialBounds(), similarity, index));
	
	                        // Each new maximum raises the skip threshold, updates matchedPoint and
	                        // redraws the rectangles.
	                        if (mmd.compareMax(similarity)) {
								maxCandidate = mmd.getValue();
	                            matched = ipUnmove.getPartialBounds();
			        	    	matchedPoint = matched.getLocation();
			    				drawRects(ipUnmove, ipMove, null, null, null);						
	                        }
						}
					}
				} while (0 < expandRegion.size());
			} while (0 < collations.size());

System.out.println(searchCount+"/"+searched.length);
System.out.println("MAX="+mmd.getValue());

			// If no position beats the start, the top-left window is returned.
			return new CollatedPoint(matched, mmd.getValue(), 0);
		}
	}
}
