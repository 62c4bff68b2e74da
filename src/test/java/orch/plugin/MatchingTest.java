package orch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import orch.ImagePiece;
import orch.Pictures;

class MatchingTest {
	@TempDir
	File dir;

	@ParameterizedTest
	@ValueSource(classes = {BasicMatching.class, CoarseFineMatching.class, ActiveSearchMatching.class})
	void findsThePieceBesideAndBelow(Class<? extends Matching> type) throws Exception {
		Matching matching = type.getDeclaredConstructor().newInstance();
		ImagePiece fixed = Pictures.cut(dir, 0, 20, 0);
		assertEquals(new Point(302, -12), matching.match(fixed, Pictures.cut(dir, 302, 8, 1), null, true));
		assertEquals(new Point(6, 220), matching.match(fixed, Pictures.cut(dir, 6, 240, 1), null, false));
	}

	@Test
	void coarseFineFindsThePieceBesideAWideStrip() throws Exception {
		// At 2560x160 fewer than 16 points are left while the step is still 4.
		ImagePiece fixed = Pictures.cut(dir, 0, 40, 2560, 160, 0, 0);
		assertEquals(new Point(2000, 16), new CoarseFineMatching().match(fixed, Pictures.cut(dir, 2000, 56, 2560, 160, 0, 1), null, true));
	}

	@ParameterizedTest
	@ValueSource(classes = {BasicMatching.class, CoarseFineMatching.class})
	void findsThePieceBesideOneAndBelowAnotherInATiltedRow(Class<? extends Matching> type) throws Exception {
		// Every 500x375 candidate overlaps both pieces, with overlap areas whose product passes
		// the int range; for CoarseFine the range is no multiple of the step, 3, and the brighter
		// piece above makes a point that fits the left piece alone look better.
		Matching matching = type.getDeclaredConstructor().newInstance();
		ImagePiece above = Pictures.cut(dir, 401, 80, 500, 375, 10, 1);
		above.setLocation(new Point(401, 80));
		ImagePiece left = Pictures.cut(dir, 0, 272, 500, 375, 0, 2);
		left.setLocation(new Point(0, 272));
		assertEquals(new Point(419, 280), matching.match(left, Pictures.cut(dir, 419, 280, 500, 375, 0, 3), above, true));
	}

	@Test
	void activeSearchFindsThePieceAtItsFirstPosition() throws Exception {
		ImagePiece fixed = Pictures.cut(dir, 0, 0, 0);
		assertEquals(new Point(160, 0), new ActiveSearchMatching().match(fixed, Pictures.cut(dir, 160, 0, 1), null, true));
	}

	@Test
	void canSkipOnlyWhereTheBoundStaysBelowTheCandidate() throws Exception {
		ImagePiece piece = Pictures.cut(dir, 0, 0, 0);
		piece.setPartialSize(0.05, 0.4);
		piece.setPartialLocation(100, 100);
		Rectangle seed = piece.getPartialBounds();
		assertFalse(piece.canSkip(seed, 0.5, 0.5));
		assertTrue(piece.canSkip(seed, 0.5, 0.51));
		// One column of 20 moves out of the seed: the similarity may grow by 0.05.
		piece.setPartialLocation(101, 100);
		assertFalse(piece.canSkip(seed, 0.5, 0.54));
		assertTrue(piece.canSkip(seed, 0.5, 0.56));
		piece.setPartialLocation(200, 100);
		assertFalse(piece.canSkip(seed, 0.0, 0.99));
	}

	@ParameterizedTest
	@ValueSource(classes = {BasicMatching.class, CoarseFineMatching.class, ActiveSearchMatching.class})
	void pauseEndsTheRunningMatchAndTheNextMatchRunsInFull(Class<? extends Matching> type) throws Exception {
		final Matching matching = type.getDeclaredConstructor().newInstance();
		final int[] draws = {0};
		// Pauses when the first progress is drawn.
		matching.setCanvas(new JPanel() {
			@Override
			public Graphics getGraphics() {
				if (++draws[0] == 1) {
					matching.pause();
				}
				return null;
			}
		});
		ImagePiece fixed = Pictures.cut(dir, 0, 0, 0);
		ImagePiece moving = Pictures.cut(dir, 300, 10, 1);
		matching.match(fixed, moving, null, true);
		assertEquals(1, draws[0]);
		matching.match(fixed, moving, null, true);
		assertTrue(draws[0] > 2);
	}
}
