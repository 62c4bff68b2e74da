package orch;

import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws one smooth, non-repeating gray picture and cuts pieces of it into files, so that the
 * offsets between pieces are known.
 */
public class Pictures {
	private static final BufferedImage PICTURE = new BufferedImage(4560, 700, BufferedImage.TYPE_INT_RGB);
	static {
		for (int y = 0; y < PICTURE.getHeight(); y++) {
			for (int x = 0; x < PICTURE.getWidth(); x++) {
				double v = 128 + 60 * Math.sin(x / 23.0 + Math.cos(y / 41.0)) * Math.cos(y / 29.0 + Math.sin(x / 53.0))
						+ 40 * Math.sin((x + y) / 67.0);
				int gray = Math.max(0, Math.min(255, (int)v));
				PICTURE.setRGB(x, y, gray * 0x010101);
			}
		}
	}

	/**
	 * @return a 400x300 piece of the part at (x, y), written to a file in dir, at (0,0) in the mosaic
	 */
	public static ImagePiece cut(File dir, int x, int y, int index) throws IOException {
		return cut(dir, x, y, 400, 300, 0, index);
	}

	/**
	 * @param brighter gray levels added, as a piece taken at another exposure
	 */
	public static ImagePiece cut(File dir, int x, int y, int width, int height, int brighter, int index) throws IOException {
		File file = new File(dir, x + "_" + y + ".png");
		ImageIO.write(new RescaleOp(1, brighter, null).filter(PICTURE.getSubimage(x, y, width, height), null), "png", file);
		ImagePiece piece = new ImagePiece(160, 120, file);
		piece.setIndex(index);
		return piece;
	}
}
