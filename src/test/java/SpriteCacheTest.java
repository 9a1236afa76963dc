/*
 * Each public use of SpriteCache: sprites registered in ResourceManager, prepared and drawn
 * through SpriteCache onto the Graphics of a 240 by 320 Image, its pixels read back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test registers sprites in the static ResourceManager tables and reads pixels back through
 * Sprites.read, where a hex digit is a colour index, '.' untouched white and '0' black.
 */
public class SpriteCacheTest {

	@Before
	public void setUp() {
		// SpriteCache keeps static state between tests, so the cache and palette index are reset
		// before each one; sprites a test registers stay in ResourceManager's tables.
		SpriteCache.init();
		SpriteCache.clearCache();
		SpriteCache.resetPaletteIndex();
	}

	@Test
	public void prepareBuildsFrameFromModules() {
		// Frame 0: a 2 by 3 module turned (transform 4) at (-1, -1), under a 2 by 1 module whose
		// second pixel is the transparent index; frame 1: the 2 by 3 module as stored.
		ResourceManager.sprites[0] = Sprites.sprite(22018, new int[] {2, 3, 2, 1},
				new byte[][] {{1, 2, 3, 4, 5, 6}, {7, 0}},
				new int[][] {{0, -1, -1, 4, 1, 0, 0, 0}, {0, 0, 0, 0}});
		SpriteCache.prepareFrame(0, 0);
		SpriteCache.prepareFrameRaw(0, 1);
		// Sprites.screen points Renderer.graphics at a fresh image, so it has to come before the
		// draws that should land on it.
		Image screen = Sprites.screen();
		SpriteCache.drawSprite(0, 0, 4096, 20, 20, 0);
		SpriteCache.drawSprite(0, 1, 4096, 30, 20, 0);
		// Module 0 turned to 3 by 2 starts at (19, 19); module 1 at the anchor covers 4 with 7,
		// and its index 0 leaves 2 showing.
		assertEquals("531./672./..../", Sprites.read(screen, 19, 19, 4, 3));
		assertEquals("12./34./56./.../", Sprites.read(screen, 30, 20, 3, 4));
	}

	@Test
	public void drawSpriteScalesAboutAnchorAndFlips() {
		ResourceManager.sprites[0] = Sprites.sprite(22018, new int[] {2, 2},
				new byte[][] {{1, 2, 3, 4}}, new int[][] {{0, -1, -1, 0}});
		SpriteCache.prepareFrame(0, 0);
		Image screen = Sprites.screen();
		// 8192 is 2.0: the 2 by 2 module at (-1, -1) becomes 4 by 4 at (8, 8), its offset doubled
		// about the anchor (10, 10).
		SpriteCache.drawSprite(0, 0, 8192, 10, 10, 0);
		SpriteCache.drawSpriteFrame(0, 0, 8192, 30, 10, 3);
		assertEquals("1122/1122/3344/3344/", Sprites.read(screen, 8, 8, 4, 4));
		// Flip 3 mirrors both axes, so colour 4 lands at the top-left.
		assertEquals("4433/4433/2211/2211/", Sprites.read(screen, 28, 8, 4, 4));
	}

	@Test
	public void renderFrameLeavesFrame4OfSprite213() {
		ResourceManager.sprites[213] = Sprites.sprite(22018, new int[] {2, 2},
				new byte[][] {{1, 2, 3, 4}}, new int[][] {{}, {}, {}, {}, {0, 0, 0, 0}});
		SpriteCache.prepareFrame(213, 4);
		// At scale 2.0 the 2 by 2 frame gives a 4 by 4 image; frames 0 to 3 are empty and only
		// move the frame index to 4.
		SpriteCache.renderFrame(8192, 240, 320);
		Image image = ResourceManager.renderedImage;
		assertEquals(4, image.getWidth());
		assertEquals("1122/1122/3344/3344/", Sprites.read(image, 0, 0, 4, 4));
	}

	@Test
	public void getScaledHeightScalesPreparedHeight() {
		ResourceManager.sprites[0] = Sprites.sprite(22018, new int[] {2, 3},
				new byte[][] {{1, 2, 3, 4, 5, 6}}, new int[][] {{0, 0, 0, 0}, {0, 0, 0, 0}});
		SpriteCache.prepareFrame(0, 0);
		// Height 3 times 1.5 is 4.5, given as 4; frame 1 was never prepared and gives 0.
		assertEquals(4, SpriteCache.getScaledHeight(0, 0, 6144));
		assertEquals(0, SpriteCache.getScaledHeight(0, 1, 6144));
	}

	@Test
	public void drawFrameStretchesTextureFrameToSize() {
		ResourceManager.textureSprites[0] = Sprites.square();
		SpriteCache.prepareTextureFrame(0, 0);
		Image screen = Sprites.screen();
		// The 2 by 2 frame is stretched to 4 by 3: each column is doubled and source rows 0, 0 and
		// 1 are drawn; flip 1 mirrors it on X.
		SpriteCache.drawFrame(0, 0, 4, 3, 10, 10, 0);
		SpriteCache.drawFrame(0, 0, 4, 3, 20, 10, 1);
		assertEquals("1122/1122/3344/", Sprites.read(screen, 10, 10, 4, 3));
		assertEquals("2211/2211/4433/", Sprites.read(screen, 20, 10, 4, 3));
	}

	@Test
	public void drawStretchedDrawsTrapezoidBands() {
		ResourceManager.textureSprites[0] = Sprites.square();
		SpriteCache.prepareTextureFrame(0, 0);
		// Rows 10 to 13; the left edge stays at 0, the right one widens from 4 to 8. The area
		// around each span is transparent, which MicroEmulator's drawRGB writes as black (0).
		Image screen = Sprites.screen();
		SpriteCache.drawStretchedX(0, 0, 10, 14, 0, 4, 0, 8, 0);
		// The right edge moves one pixel a row over the 4 rows, so the spans are 4, 5, 6 and 7
		// wide; column 8 stays white.
		assertEquals("11220000./11122000./33334400./33334440./",
				Sprites.read(screen, 0, 10, 9, 4));
		// The same band turned: columns 10 to 13.
		screen = Sprites.screen();
		SpriteCache.drawStretchedY(0, 0, 10, 14, 0, 0, 8, 4, 0);
		// Each column's span grows by one row, from 4 to 7, down from row 0, and the rest of its 8
		// rows is black; row 8 stays white.
		assertEquals("1122/1122/3122/3322/0344/0044/0004/0000/..../",
				Sprites.read(screen, 10, 0, 4, 9));
	}

	@Test
	public void paletteIndexAndPalettesRecolourLaterDraws() {
		ResourceManager.sprites[0] = Sprites.square();
		SpriteCache.prepareFrame(0, 0);
		Image screen = Sprites.screen();
		SpriteCache.setPaletteIndex(1);
		SpriteCache.drawSprite(0, 0, 4096, 10, 10, 0);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 10, 10, 1, 1);
		// Index 1 picks palette 1, whose colour 1 is 0xFF010001 in Sprites.sprite.
		assertEquals(0xFF010001, pixel[0]);
		SpriteCache.resetPaletteIndex();
		// Changing colour 1 of palette 0 recolours the next draw without a new prepare.
		SpriteCache.palettes[0][0][1] = 0xFF00000F;
		SpriteCache.drawSprite(0, 0, 4096, 10, 10, 0);
		assertEquals("f2/34/", Sprites.read(screen, 10, 10, 2, 2));
		// Cleared palettes are loaded again from the sprite by the next prepare.
		SpriteCache.clearPalettes(0);
		SpriteCache.prepareFrame(0, 0);
		SpriteCache.drawSprite(0, 0, 4096, 10, 10, 0);
		assertEquals("12/34/", Sprites.read(screen, 10, 10, 2, 2));
	}

	@Test
	public void prepareAllFramesAndReleaseSprite() {
		ResourceManager.textureSprites[0] = Sprites.sprite(22018, new int[] {1, 1, 1, 1},
				new byte[][] {{5}, {6}}, new int[][] {{0, 0, 0, 0}, {1, 0, 0, 0}});
		// One call prepares both texture frames, as drawFrame then finds frame 0 and frame 1.
		SpriteCache.prepareAllFrames(0);
		Image screen = Sprites.screen();
		SpriteCache.drawFrame(0, 0, 1, 1, 10, 10, 0);
		SpriteCache.drawFrame(0, 1, 1, 1, 11, 10, 0);
		assertEquals("56/", Sprites.read(screen, 10, 10, 2, 1));
		SpriteCache.releaseSprite(0);
		screen = Sprites.screen();
		SpriteCache.drawFrame(0, 0, 1, 1, 10, 10, 0);
		SpriteCache.drawFrame(0, 1, 1, 1, 11, 10, 0);
		assertEquals("../", Sprites.read(screen, 10, 10, 2, 1));
		// The table went too: a second release finds none and keeps a frame prepared since.
		SpriteCache.prepareTextureFrame(0, 0);
		SpriteCache.releaseSprite(0);
		SpriteCache.drawFrame(0, 0, 1, 1, 10, 10, 0);
		assertEquals("5./", Sprites.read(screen, 10, 10, 2, 1));
	}

	@Test
	public void releasedFramesDrawNothing() {
		ResourceManager.sprites[0] = Sprites.sprite(22018, new int[] {1, 1},
				new byte[][] {{5}}, new int[][] {{0, 0, 0, 0}, {0, 0, 0, 0}});
		ResourceManager.textureSprites[0] = ResourceManager.sprites[0];
		SpriteCache.prepareFrame(0, 0);
		SpriteCache.prepareFrame(0, 1);
		SpriteCache.prepareTextureFrame(0, 0);
		// releaseFrame removes the normal entry of frame 0 and releaseFrameWithType with true its
		// texture entry; normal frame 1 stays and still draws.
		SpriteCache.releaseFrame(0, 0);
		SpriteCache.releaseFrameWithType(0, 0, true);
		Image screen = Sprites.screen();
		SpriteCache.drawSprite(0, 0, 4096, 10, 10, 0);
		SpriteCache.drawFrame(0, 0, 1, 1, 11, 10, 0);
		SpriteCache.drawSprite(0, 1, 4096, 12, 10, 0);
		assertEquals("..5/", Sprites.read(screen, 10, 10, 3, 1));
		// clearCache removes the remaining frame 1 as well.
		SpriteCache.clearCache();
		screen = Sprites.screen();
		SpriteCache.drawSprite(0, 1, 4096, 12, 10, 0);
		assertEquals("./", Sprites.read(screen, 12, 10, 1, 1));
	}

}
