/*
 * Resources shared by the game's drawing code: the loaded sprites, the screen-sized pixel buffer
 * and the image that SpriteCache.renderFrame leaves.
 */
import javax.microedition.lcdui.Image;

/**
 * Static tables and helpers only; nothing is instantiated.
 */
public final class ResourceManager {

	/**
	 * Loaded sprites by ID; palette slots 0 to 236 belong to them.
	 */
	public static GameSprite[] sprites = new GameSprite[237];

	/**
	 * Loaded texture sprites by ID; their palette slots are 237 above, up to 354.
	 */
	public static GameSprite[] textureSprites = new GameSprite[118];

	/**
	 * Pixel buffer for one 240 by 320 screen, shared by module decoding and every draw.
	 */
	public static int[] rgbTemp = new int[240 * 320];

	/**
	 * Image left by SpriteCache.renderFrame.
	 */
	public static Image renderedImage;

	private ResourceManager() {
	}

	/**
	 * Returns the module's encoded colour indexes, or null when the sprite has none.
	 */
	public static byte[] getModuleData(GameSprite sprite, int module) {
		if (sprite.moduleData == null) {
			return null;
		}
		return sprite.moduleData[module];
	}

	/**
	 * Reads the image's ARGB pixels from its top-left corner into rgb from offset 0.
	 */
	public static void getModuleRgb(Image image, int[] rgb, int scanlength,
			int width, int height) {
		image.getRGB(rgb, 0, scanlength, 0, 0, width, height);
	}

	/**
	 * Sets length entries of array from offset to 0.
	 */
	public static void clearArray(int[] array, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			array[i] = 0;
		}
	}

}
