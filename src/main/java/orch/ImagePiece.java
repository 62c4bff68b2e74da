package orch;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * One picture file: a thumbnail for the grid, and a piece of the mosaic for matching. Bounds and
 * the partial rectangle are in mosaic coordinates; pixel arrays are in the piece's own.
 */
public class ImagePiece extends ImageIcon {
	private final File file;
	private final int thumbnailWidth;
	private int originalWidth;
	private int originalHeight;
	private int index;
	private final Point location = new Point();
	private final Rectangle partial = new Rectangle();
	private int[] rgb = null;
	private int[] gray = null;

	/**
	 * Reads the file and keeps it as a thumbnail of the given size, and the original's size.
	 * A file that is no readable picture leaves the piece without an image.
	 */
	public ImagePiece(int width, int height, File file) {
		this.file = file;
		this.thumbnailWidth = width;
		try {
			BufferedImage original = ImageIO.read(file);
			if (original != null) {
				originalWidth = original.getWidth();
				originalHeight = original.getHeight();
				BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = thumbnail.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(original, 0, 0, width, height, null);
				g.dispose();
				setImage(thumbnail);
			}
		} catch (IOException e) {
			// no readable picture: the piece stays without an image
		}
	}

	public boolean hasImage() {
		return getImage() != null;
	}

	public String getPath() {
		return file.getPath();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLocation(Point p) {
		location.setLocation(p);
	}

	/**
	 * @return a new rectangle: the location in the mosaic, with the original picture's size
	 */
	public Rectangle getBounds() {
		return new Rectangle(location.x, location.y, originalWidth, originalHeight);
	}

	/**
	 * @return the original width over the thumbnail width, at least 1
	 */
	public int getThumbnailOriginalRatio() {
		return Math.max(1, originalWidth / thumbnailWidth);
	}

	/**
	 * @return gray values 0..255 of the original, row-major at full width
	 */
	public int[] getPixelsData() {
		if (gray == null) {
			if (rgb == null) {
				try {
					rgb = ImageIO.read(file).getRGB(0, 0, originalWidth, originalHeight, null, 0, originalWidth);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			gray = new int[rgb.length];
			for (int i = 0; i < rgb.length; i++) {
				int c = rgb[i];
				gray[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
			}
		}
		return gray;
	}

	/**
	 * The whole array is returned at full width whatever the step; the caller skips by step.
	 */
	public int[] getPixelsData(int step) {
		return getPixelsData();
	}

	/**
	 * Releases the decoded RGB pixels; the gray values stay.
	 */
	public void clearRGB() {
		rgb = null;
	}

	/**
	 * Sizes the partial rectangle to the given share of the original.
	 */
	public void setPartialSize(double widthRatio, double heightRatio) {
		partial.setSize((int)(originalWidth * widthRatio), (int)(originalHeight * heightRatio));
	}

	public void setPartialLocation(int x, int y) {
		partial.setLocation(x, y);
	}

	public Rectangle getPartialBounds() {
		return new Rectangle(partial);
	}

	/**
	 * Histogram intersection between the partial rectangle's gray histogram and the reference.
	 * @return 1.0 for equal histograms
	 */
	public double collate(int[] reference) {
		int[] histogram = histogram(partial.x - location.x, partial.y - location.y);
		int sum = 0;
		for (int i = 0; i < histogram.length; i++) {
			sum += Math.min(histogram[i], reference[i]);
		}
		return (1.0 * sum) / (partial.width * partial.height);
	}

	/**
	 * Active Search: the similarity at the partial rectangle's place exceeds the similarity at
	 * currentRefRect by at most the share of its pixels that lie outside currentRefRect.
	 * @return true when even that bound stays below maxCandidate
	 */
	public boolean canSkip(Rectangle currentRefRect, double currentSimilarity, double maxCandidate) {
		Rectangle common = partial.intersection(currentRefRect);
		int area = partial.width * partial.height;
		int inside = common.isEmpty() ? 0 : common.width * common.height;
		return currentSimilarity + (1.0 * (area - inside)) / area < maxCandidate;
	}

	/**
	 * Two histograms under the partial rectangle's size, at the two ends of one edge.
	 * @param direction 0 the top edge (left, right end), 1 the left edge (top, bottom end),
	 * 2 the bottom edge, 3 the right edge
	 */
	public int[][] getReferenceHistogram(int direction) {
		int right = originalWidth - partial.width;
		int bottom = originalHeight - partial.height;
		int[][] ends = {{0, 0, right, 0}, {0, 0, 0, bottom}, {0, bottom, right, bottom}, {right, 0, right, bottom}};
		int[] end = ends[direction];
		return new int[][] {histogram(end[0], end[1]), histogram(end[2], end[3])};
	}

	/**
	 * Gray histogram under the partial rectangle's size, placed at (x, y) in piece coordinates.
	 */
	private int[] histogram(int x, int y) {
		int[] pixels = getPixelsData();
		int[] result = new int[256];
		for (int j = y; j < y + partial.height; j++) {
			for (int i = x; i < x + partial.width; i++) {
				result[pixels[i + j * originalWidth]]++;
			}
		}
		return result;
	}
}
