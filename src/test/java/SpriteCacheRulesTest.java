/*
 * The rules SpriteCache's draws rest on: module encodings, transforms, flips and clipping, the
 * cache, the trapezoid bands' edges and the paths that draw nothing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteCacheRulesTest {

	@Before
	public void setUp() {
		SpriteCache.init();
		SpriteCache.clearCache();
		SpriteCache.resetPaletteIndex();
	}

	/**
	 * Prepares frame 0 of a sprite as sprite 0 and returns it drawn at (10, 10), w by h.
	 */
	private static String draw(GameSprite sprite, int w, int h) {
		SpriteCache.clearCache();
		ResourceManager.sprites[0] = sprite;
		SpriteCache.prepareFrame(0, 0);
		Image screen = Sprites.screen();
		SpriteCache.drawSprite(0, 0, 4096, 10, 10, 0);
		return Sprites.read(screen, 10, 10, w, h);
	}

	@Test
	public void eachEncodingDecodesColourIndexes() {
		int[] formats = {22018, 5632, 1024, 512, 10225, 22258, 25840};
		byte[][] data = {{1, 2, 3, 4, 5, 6, 7, 8}, {0x12, 0x34, 0x56, 0x78},
				{0x6C, (byte) 0xE4}, {(byte) 0xB2}, {(byte) 0x83, 1, (byte) 0x84, 2, 3},
				{4, 5, (byte) 0x84, 6, 7, 8, 9}, {0x43, 0x0A, 0x0B, 0x01}};
		String[] expected = {"1234/5678/", "1234/5678/", "1230/3210/", "1011/0010/",
				"1112/2223/", "5555/6789/", "3333/3ab1/"};
		for (int i = 0; i < formats.length; i++) {
			GameSprite sprite = Sprites.sprite(formats[i], new int[] {4, 2},
					new byte[][] {data[i]}, new int[][] {{0, 0, 0, 0}});
			sprite.pixelMasks = new int[] {0x0F};
			sprite.pixelShifts = new int[] {4};
			assertEquals("format " + formats[i], expected[i], draw(sprite, 4, 2));
		}
		// Without module data the module image of the current palette is copied as ARGB.
		GameSprite sprite = Sprites.sprite(22018, new int[] {2, 1}, null,
				new int[][] {{0, 0, 0, 0}});
		sprite.currentPalette = 1;
		sprite.moduleImages = new Image[][] {{null}, {Image.createRGBImage(
				new int[] {0xFF000009, 0xFF00000C}, 2, 1, false)}};
		assertEquals("9c/", draw(sprite, 2, 1));
	}

	@Test
	public void eightTransformsPlaceModulePixels() {
		String[] expected = {"12./34./56./", "21./43./65./", "56./34./12./", "65./43./21./",
				"531/642/.../", "135/246/.../", "642/531/.../", "246/135/.../"};
		for (int t = 0; t < 8; t++) {
			GameSprite sprite = Sprites.sprite(22018, new int[] {2, 3},
					new byte[][] {{1, 2, 3, 4, 5, 6}}, new int[][] {{0, 0, 0, t}});
			assertEquals("transform " + t, expected[t], draw(sprite, 3, 3));
		}
	}

	@Test
	public void flipsAndClippingAtScreenEdges() {
		ResourceManager.sprites[0] = Sprites.square();
		ResourceManager.textureSprites[0] = Sprites.square();
		SpriteCache.prepareFrame(0, 0);
		SpriteCache.prepareTextureFrame(0, 0);
		Image screen = Sprites.screen();
		// Scaled by 2 to 4 by 4 pixels, cut at each edge.
		SpriteCache.drawSprite(0, 0, 8192, 238, 318, 0);
		SpriteCache.drawSprite(0, 0, 8192, -2, -2, 0);
		SpriteCache.drawSprite(0, 0, 8192, 2, 20, 1);
		SpriteCache.drawSprite(0, 0, 8192, 20, 2, 2);
		assertEquals("11/11/", Sprites.read(screen, 238, 318, 2, 2));
		assertEquals("44./44./.../", Sprites.read(screen, 0, 0, 3, 3));
		assertEquals("11./", Sprites.read(screen, 0, 20, 3, 1));
		assertEquals("1122/1122/..../", Sprites.read(screen, 20, 0, 4, 3));
		// Texture frames: flipped on X the left edge stays at dstX, flipped on Y dstY is the
		// bottom edge.
		screen = Sprites.screen();
		SpriteCache.drawFrame(0, 0, 4, 4, 238, -2, 0);
		SpriteCache.drawFrame(0, 0, 4, 4, 238, 10, 1);
		SpriteCache.drawFrame(0, 0, 4, 4, -2, 322, 2);
		assertEquals("33/33/", Sprites.read(screen, 238, 0, 2, 2));
		assertEquals("22/", Sprites.read(screen, 238, 10, 2, 1));
		assertEquals("44/44/", Sprites.read(screen, 0, 318, 2, 2));
	}

	@Test
	public void cacheKeepsOneEntryPerKeyUpTo300() {
		int[][] frames = new int[300][];
		for (int i = 0; i < 300; i++) {
			frames[i] = new int[] {0, 0, 0, 0};
		}
		ResourceManager.sprites[0] = Sprites.sprite(22018, new int[] {1, 1},
				new byte[][] {{5}}, frames);
		// A second prepare replaces the entry, so one release removes the frame.
		SpriteCache.prepareFrame(0, 0);
		SpriteCache.prepareFrame(0, 0);
		SpriteCache.releaseFrame(0, 0);
		// A texture release does not reach a normal frame.
		SpriteCache.prepareFrame(0, 1);
		SpriteCache.releaseFrameWithType(0, 1, true);
		Image screen = Sprites.screen();
		SpriteCache.drawSprite(0, 0, 4096, 10, 10, 0);
		SpriteCache.drawSprite(0, 1, 4096, 11, 10, 0);
		assertEquals(".5/", Sprites.read(screen, 10, 10, 2, 1));
		// A full cache of 300 frames still releases one.
		for (int i = 0; i < 300; i++) {
			SpriteCache.prepareFrame(0, i);
		}
		SpriteCache.releaseFrame(0, 0);
		screen = Sprites.screen();
		SpriteCache.drawSprite(0, 0, 4096, 10, 10, 0);
		SpriteCache.drawSprite(0, 299, 4096, 12, 10, 0);
		assertEquals("..5/", Sprites.read(screen, 10, 10, 3, 1));
	}

	@Test
	public void bandRowsOffScreenAndFlipOfImageTexture() {
		ResourceManager.textureSprites[0] = Sprites.square();
		SpriteCache.prepareTextureFrame(0, 0);
		SpriteCache.drawStretchedY(0, 0, 10, 14, 0, 0, 8, 4, 0);
		// Rows whose span lies left of the screen are blank, and the rows after them still
		// draw.
		Image screen = Sprites.screen();
		SpriteCache.drawStretchedY(0, 0, 10, 14, -8, 0, 4, -4, 0);
		assertEquals("0004/0004/0000/0000/..../", Sprites.read(screen, 10, 0, 4, 5));
		// Flip 1 mirrors a texture built from module images as it does an indexed one, and its
		// off-screen rows are blank too.
		GameSprite sprite = Sprites.sprite(22018, new int[] {2, 2}, null,
				new int[][] {{0, 0, 0, 0}});
		sprite.moduleImages = new Image[][] {{Image.createRGBImage(
				new int[] {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004}, 2, 2, false)}};
		ResourceManager.textureSprites[1] = sprite;
		SpriteCache.prepareTextureFrame(1, 0);
		screen = Sprites.screen();
		SpriteCache.drawStretchedY(0, 0, 10, 14, 0, 0, 8, 4, 1);
		SpriteCache.drawStretchedY(1, 0, 20, 24, 0, 0, 8, 4, 1);
		assertEquals("2211/2211/4211/4411/", Sprites.read(screen, 10, 0, 4, 4));
		assertEquals("2211/2211/4211/4411/", Sprites.read(screen, 20, 0, 4, 4));
		SpriteCache.drawStretchedY(1, 0, 30, 34, -8, 0, 4, -4, 0);
		assertEquals("0004/0004/0000/0000/..../", Sprites.read(screen, 30, 0, 4, 5));
	}

	@Test
	public void crossedEdgesAndAreasBeyondRgbTempDrawNothing() {
		ResourceManager.sprites[0] = Sprites.square();
		ResourceManager.textureSprites[0] = Sprites.square();
		SpriteCache.prepareFrame(0, 0);
		SpriteCache.prepareTextureFrame(0, 0);
		Image screen = Sprites.screen();
		SpriteCache.drawStretchedX(0, 0, 10, 14, 5, 4, 0, 8, 0);
		SpriteCache.drawStretchedY(0, 0, 10, 14, 5, 0, 8, 4, 0);
		// 240 by 320 visible pixels fill rgbTemp exactly, one too many.
		SpriteCache.drawSprite(0, 0, 4096 * 160, 0, 0, 0);
		SpriteCache.drawFrame(0, 0, 240, 320, 0, 0, 0);
		assertEquals("................/", Sprites.read(screen, 0, 0, 16, 1));
		assertEquals("................/", Sprites.read(screen, 0, 10, 16, 1));
	}

}
