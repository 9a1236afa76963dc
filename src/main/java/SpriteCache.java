/*
 * Caches pre-rendered sprite frames and draws them scaled, flipped or stretched into trapezoids. A
 * frame is first built by prepareSprite from its modules into one pixel block and stored in a
 * pair of static arrays under a packed int key. The draw methods look the frame up by the
 * same key and resample it into the shared ResourceManager.rgbTemp buffer before passing that to
 * Renderer.drawRgb. Frames built from indexed modules keep one byte per pixel and are coloured at
 * draw time through palettes[sprite][paletteIndex], so setPaletteIndex recolours every later draw.
 * init must run before any prepare or palette call, and each draw needs a matching prepare call
 * first.
 */
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one prepared frame (pixels plus bounds) or, for animation keys, the
 * per-frame table of one animation; instances are only created inside the class.
 */
public final class SpriteCache {

	/**
	 * Palette index the rawPixels were built with when they came from a module image, or -1
	 * otherwise; draw calls use rawPixels only while paletteIndex equals this value.
	 */
	private int rawPixelsPalette;

	/**
	 * Full ARGB pixels of the frame, row-major with the width stored in dimensions[0]; set when no
	 * module was decoded as indexed data.
	 */
	private int[] rawPixels;

	/**
	 * One palette index per pixel, row-major like rawPixels, taken from the low byte of each
	 * decoded value; draws map it through palettes before output.
	 */
	private byte[] indexedPixels;

	/**
	 * Per sprite, per palette, the colour table used at draw time; texture sprites sit 237 slots
	 * above their own ID, and all 355 slots are allocated by init.
	 */
	public static int[][][] palettes;

	/**
	 * First-loaded copies of each palette, kept beside palettes and read only when palettes has no
	 * entry for a sprite.
	 */
	private static int[][][] defaultPalettes;

	/**
	 * Width, height, origin X and origin Y of the prepared frame; width and height are read back
	 * masked with 0xFFFF, the origins as signed values.
	 */
	private short[] dimensions;

	/**
	 * Five shorts per animation frame: time, X offset, Y offset, flags and the frame ID that was
	 * prepared for it.
	 */
	private short[] frameData;

	private int frameCount;

	/**
	 * Number of used slots in cacheKeys and cacheValues; entries live at indexes 0 to cacheSize -
	 * 1.
	 */
	private static int cacheSize = 0;

	/**
	 * Cache keys built by makeKey, paired by index with cacheValues; both arrays have a fixed
	 * capacity of 300 entries.
	 */
	private static int[] cacheKeys = new int[300];

	private static SpriteCache[] cacheValues = new SpriteCache[300];

	/**
	 * Palette chosen for every indexed-frame draw until changed by setPaletteIndex or
	 * resetPaletteIndex.
	 */
	private static int paletteIndex;

	/**
	 * Counts modules of type 1 met while preparing, instead of drawing them.
	 */
	private int animCount = 0;

	/**
	 * Palette index treated as empty: it fills the frame before modules are drawn and indexed
	 * module pixels equal to it are not copied.
	 */
	private int transparentColor;

	private SpriteCache() {
	}

	/**
	 * Allocates both palette tables and empties the cache count; it does not clear the key arrays,
	 * so stale slots beyond cacheSize stay until overwritten.
	 */
	public static void init() {
		palettes = new int[355][][];
		defaultPalettes = new int[355][][];
		cacheSize = 0;
	}

	/**
	 * Resets every one of the 300 slots, dropping references to all prepared frames so they can be
	 * collected.
	 */
	public static void clearCache() {
		for (int i = 0; i < cacheKeys.length; i++) {
			cacheKeys[i] = -1;
			cacheValues[i] = null;
		}
		cacheSize = 0;
	}

	/**
	 * Scans keys[0..high] from the start and returns the first index holding key; when nothing
	 * matches it returns 0, so every caller compares cacheKeys[pos] with key to tell a hit from a
	 * miss.
	 */
	private static int indexOf(int[] keys, int high, int key) {
		int index = 0;
		for (; index <= high; index++) {
			if (keys[index] == key) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Stores value under key, replacing it if the key is already present, otherwise shifting later
	 * entries up one slot and inserting at the chosen position.
	 */
	private static void put(int key, SpriteCache value) {
		if (cacheKeys == null) {
			logError(-1, 0);
			return;
		}
		// A null value is refused, so get returning null always means the key was never stored or
		// was removed.
		if (value == null) {
			logError(key, 1);
			return;
		}
		if (cacheSize > 0) {
			int pos = indexOf(cacheKeys, cacheSize - 1, key);
			// A duplicate key overwrites the old frame in place, keeping cacheSize unchanged.
			if (cacheKeys[pos] == key) {
				logError(key, 2);
				cacheValues[pos] = value;
				return;
			}
			if (cacheKeys[pos] < key) {
				pos++;
			}
			// Moves entries from pos onward up by one, walking downward from the end so no entry
			// is overwritten before it is copied.
			for (int j = cacheSize; j > pos; j--) {
				cacheKeys[j] = cacheKeys[j - 1];
				cacheValues[j] = cacheValues[j - 1];
			}
			cacheKeys[pos] = key;
			cacheValues[pos] = value;
			cacheSize++;
		} else {
			cacheKeys[0] = key;
			cacheValues[0] = value;
			cacheSize++;
		}
	}

	/**
	 * Returns the frame stored under key, or null when the cache is empty or the key is missing.
	 */
	private static SpriteCache get(int key) {
		if (cacheSize > 0) {
			int pos = indexOf(cacheKeys, cacheSize - 1, key);
			if (cacheKeys[pos] != key) {
				return null;
			}
			return cacheValues[pos];
		} else {
			return null;
		}
	}

	/**
	 * Removes key and returns its frame, closing the gap by moving every later entry down one
	 * slot; returns null and changes nothing when the key is missing.
	 */
	private static SpriteCache remove(int key) {
		if (cacheSize > 0) {
			int pos = indexOf(cacheKeys, cacheSize - 1, key);
			if (cacheKeys[pos] != key) {
				return null;
			}
			SpriteCache ret = cacheValues[pos];
			for (int i = pos; i < cacheSize - 1; i++) {
				cacheKeys[i] = cacheKeys[i + 1];
				cacheValues[i] = cacheValues[i + 1];
			}
			cacheSize--;
			return ret;
		} else {
			return null;
		}
	}

	// Key layout: frame in bits 0-9, sprite from bit 10, anim flag bit 30,
	// texture flag bit 31.
	private static int makeKey(int spriteID, int frameID, boolean isAnim,
			boolean isTextureSprite) {
		// Packs the four parts with additions, so frame IDs must stay below 1024; for example
		// sprite 5, frame 3 gives 5 << 10 = 5120 plus 3 = 5123, and the texture flag sets the sign
		// bit, making such keys negative.
		return (spriteID << 10) + frameID + ((isAnim ? 1 : 0) << 30)
				+ ((isTextureSprite ? 1 : 0) << 31);
	}

	/**
	 * Unpacks a key with the same layout as makeKey and builds a message for error types 1 and 2;
	 * a key of -1 leaves every field at -1.
	 */
	private static void logError(int key, int errorType) {
		int spriteID = -1;
		int frameID = -1;
		int isAnim = -1;
		int isTextureSprite = -1;
		if (key != -1) {
			spriteID = (key >> 10) & 0x3FF;
			frameID = key & 0x3FF;
			isAnim = (key >> 30) & 1;
			isTextureSprite = (key >> 31) & 1;
		}
		switch (errorType) {
			case 1 : {
				new StringBuffer().append("sprite:").append(spriteID).append(
						" frame:").append(frameID).append(" isAnim:").append(
						isAnim).append(" isTexture:").append(isTextureSprite)
						.append(" value == null");
				return;
			}
			case 2 : {
				new StringBuffer().append("sprite:").append(spriteID).append(
						" frame:").append(frameID).append(" isAnim:").append(
						isAnim).append(" isTexture:").append(isTextureSprite)
						.append(" already in the hashtable!");
				return;
			}
		}
	}

	/**
	 * Makes sure palette frameID of the sprite is copied into both palette tables, allocating each
	 * sprite's table of paletteCount entries on first use, and returns the first colour index
	 * whose alpha byte is zero, or 0 when every entry is opaque.
	 */
	private static int findTransparentIndex(int spriteID, int frameID,
			boolean isTextureSprite) {
		GameSprite sprite;
		if (isTextureSprite) {
			// Callers pass texture IDs already raised by 237, so the offset is taken back off to
			// reach ResourceManager.textureSprites.
			sprite = ResourceManager.textureSprites[spriteID - 237];
		} else {
			sprite = ResourceManager.sprites[spriteID];
		}
		if (defaultPalettes[spriteID] == null) {
			defaultPalettes[spriteID] = new int[sprite.paletteCount][];
		}
		if (palettes[spriteID] == null) {
			palettes[spriteID] = new int[sprite.paletteCount][];
		}
		int k = 0;
		// The copy into defaultPalettes happens only once per palette; later calls keep the stored
		// copy and only repeat the transparency scan.
		if (defaultPalettes[spriteID][frameID] == null) {
			defaultPalettes[spriteID][frameID] = new int[sprite.paletteColors[0][frameID].length];
			System.arraycopy(sprite.paletteColors[0][frameID], 0,
					defaultPalettes[spriteID][frameID], 0,
					sprite.paletteColors[0][frameID].length);
			for (int j = 0; j < sprite.paletteColors[0][frameID].length; j++) {
				// For example, a palette of opaque red then 0x00000000 returns 1, because the
				// second entry is the first with a zero alpha byte.
				if ((sprite.paletteColors[0][frameID][j] & 0xFF000000) == 0) {
					k = j;
					break;
				}
			}
		} else {
			for (int j = 0; j < sprite.paletteColors[0][frameID].length; j++) {
				if ((sprite.paletteColors[0][frameID][j] & 0xFF000000) == 0) {
					k = j;
					break;
				}
			}
		}
		// palettes is filled only when the slot is still empty, so a palette already changed by
		// other code is not overwritten here.
		if (palettes[spriteID].length > frameID
				&& palettes[spriteID][frameID] == null) {
			palettes[spriteID][frameID] = new int[sprite.paletteColors[0][frameID].length];
			System.arraycopy(sprite.paletteColors[0][frameID], 0,
					palettes[spriteID][frameID], 0,
					sprite.paletteColors[0][frameID].length);
		}
		return k;
	}

	/**
	 * Builds one frame into a single pixel block and caches it under its non-animation key. It
	 * loads every palette of the sprite, fills a frame-sized buffer with the transparent index,
	 * then draws each module of the frame into it, decoding indexed data or copying a module
	 * image, and finally stores indexed bytes or ARGB pixels plus the frame bounds. An already
	 * cached entry is reused, so its indexedPixels are kept and not rebuilt.
	 */
	private static void prepareSprite(int spriteID, int frameID,
			int[] blockColors, boolean isTextureSprite) {
		SpriteCache cache = get(makeKey(spriteID, frameID, false,
				isTextureSprite));
		if (cache == null) {
			cache = new SpriteCache();
			cache.rawPixelsPalette = -1;
		}
		GameSprite sprite;
		if (isTextureSprite) {
			sprite = ResourceManager.textureSprites[spriteID];
		} else {
			sprite = ResourceManager.sprites[spriteID];
		}
		// Palette tables put texture sprites 237 slots above normal ones, so the ID is raised for
		// palette work and lowered again before the key is made.
		if (isTextureSprite) {
			spriteID += 237;
		}
		cache.transparentColor = 0;
		// The transparent index kept is the one found for the last palette; every palette is
		// loaded here so draws can use any of them.
		for (int k = 0; k < sprite.paletteCount; k++) {
			cache.transparentColor = findTransparentIndex(spriteID, k,
					isTextureSprite);
		}
		boolean indexed = false;
		int[] baseRegions = new int[4];
		// Fills baseRegions with left, top, right and bottom of the frame; the left and top become
		// the origin that module positions are made relative to.
		sprite.getFrameRect(baseRegions, frameID, 0, 0);
		int spriteStartX = baseRegions[0];
		int spriteStartY = baseRegions[1];
		int spriteWidth = baseRegions[2] - baseRegions[0];
		int spriteHeight = baseRegions[3] - baseRegions[1];
		Renderer.collectGarbage();
		int[] spriteRgb = new int[spriteWidth * spriteHeight];
		// Starting every pixel at the transparent index leaves gaps between modules empty once
		// modules are copied over it.
		for (int k = 0; k < spriteRgb.length; k++) {
			spriteRgb[k] = cache.transparentColor;
		}
		int nbRegions;
		// Frames with this sprite flag store module counts in a short array, allowing up to 65535
		// modules; otherwise the count is an unsigned byte.
		if ((sprite.flags & 0x100000) != 0) {
			nbRegions = sprite.frameModuleCountShort[frameID] & 0xFFFF;
		} else {
			nbRegions = sprite.frameModuleCount[frameID] & 0xFF;
		}
		int regionIndex = sprite.frameModuleStart[frameID];
		for (int s = 0; s < nbRegions; s++) {
			int regionData = sprite.getFrameModuleId(frameID, s);
			// Module positions are shifted by the frame origin so that they index into spriteRgb
			// from 0.
			baseRegions[0] = sprite.getFrameModuleX(regionIndex) - spriteStartX;
			baseRegions[1] = sprite.getFrameModuleY(regionIndex) - spriteStartY;
			// The low three bits of these flags select one of eight copy orders in the switch
			// below.
			int transform = sprite.frameModuleFlags[regionIndex];
			regionIndex++;
			int regionWidth = sprite.getModuleWidth(regionData);
			int regionHeight = sprite.getModuleHeight(regionData);
			if (sprite.getModuleType(regionData) == 0) {
				// Indexed module data is decoded into rgbTemp as palette indexes; without it, the
				// module image is read as ARGB into rgbTemp and its palette is remembered in
				// rawPixelsPalette.
				byte[] moduleData = ResourceManager.getModuleData(sprite, regionData);
				if (moduleData != null) {
					decodePixels(sprite, regionData, moduleData);
					indexed = true;
				} else {
					if (sprite.moduleImages != null
							&& sprite.moduleImages[sprite.getCurrentPalette()] != null
							&& sprite.moduleImages[sprite.getCurrentPalette()][regionData] != null) {
						ResourceManager.getModuleRgb(
								sprite.moduleImages[sprite.getCurrentPalette()][regionData],
								ResourceManager.rgbTemp, regionWidth, regionWidth,
								regionHeight);
						indexed = false;
						cache.rawPixelsPalette = sprite.getCurrentPalette();
					} else {
						new StringBuffer()
								.append(
										"PrepareZoomedSprite: module data not avaible spriteID=")
								.append(spriteID).append(" frameID=").append(
										frameID).append(" isTexture=").append(
										isTextureSprite);
					}
				}
				// Every case copies rgbTemp row by row and places each pixel at a transformed
				// spot; indexed pixels equal to the transparent index, or ARGB pixels with zero
				// alpha, are skipped so modules drawn earlier show through.
				switch (transform & 7) {
					default :
						break;
					// Copies the module as stored.
					case 0 :
						for (int y = 0; y < regionHeight; y++) {
							for (int x = 0; x < regionWidth; x++) {
								int rgb = y * regionWidth + x;
								int index = (baseRegions[1] + y)
										* spriteWidth + baseRegions[0] + x;
								if (indexed) {
									if (ResourceManager.rgbTemp[rgb] != cache.transparentColor) {
										spriteRgb[index] = ResourceManager.rgbTemp[rgb];
									}
								} else if ((ResourceManager.rgbTemp[rgb] & 0xFF000000) != 0) {
									spriteRgb[index] = ResourceManager.rgbTemp[rgb];
								}
							}
						}
						break;
					// Reverses the rows: source row y lands on row height - 1 - y.
					case 2 :
						for (int y = 0; y < regionHeight; y++) {
							for (int x = 0; x < regionWidth; x++) {
								int rgb = y * regionWidth + x;
								int index = (baseRegions[1]
										+ (regionHeight - y - 1))
										* spriteWidth
										+ baseRegions[0] + x;
								if (indexed) {
									if (ResourceManager.rgbTemp[rgb] != cache.transparentColor) {
										spriteRgb[index] = ResourceManager.rgbTemp[rgb];
									}
								} else if ((ResourceManager.rgbTemp[rgb] & 0xFF000000) != 0) {
									spriteRgb[index] = ResourceManager.rgbTemp[rgb];
								}
							}
						}
						break;
					// Reverses the columns: source column x lands on column width - 1 - x.
					case 1 :
						for (int y = 0; y < regionHeight; y++) {
							for (int x = 0; x < regionWidth; x++) {
								int rgb = y * regionWidth + x;
								int index = (baseRegions[1] + y)
										* spriteWidth + baseRegions[0]
										+ (regionWidth - x - 1);
								if (indexed) {
									if (ResourceManager.rgbTemp[rgb] != cache.transparentColor) {
										spriteRgb[index] = ResourceManager.rgbTemp[rgb];
									}
								} else if ((ResourceManager.rgbTemp[rgb] & 0xFF000000) != 0) {
									spriteRgb[index] = ResourceManager.rgbTemp[rgb];
								}
							}
						}
						break;
					// Reverses both rows and columns, a half turn.
					case 3 :
						for (int y = 0; y < regionHeight; y++) {
							for (int x = 0; x < regionWidth; x++) {
								int rgb = y * regionWidth + x;
								int index = (baseRegions[1]
										+ (regionHeight - y - 1))
										* spriteWidth
										+ baseRegions[0] + (regionWidth - x - 1);
								if (indexed) {
									if (ResourceManager.rgbTemp[rgb] != cache.transparentColor) {
										spriteRgb[index] = ResourceManager.rgbTemp[rgb];
									}
								} else if ((ResourceManager.rgbTemp[rgb] & 0xFF000000) != 0) {
									spriteRgb[index] = ResourceManager.rgbTemp[rgb];
								}
							}
						}
						break;
					// Swaps axes: source column x becomes the destination row, and source row y
					// lands on column height - 1 - y.
					case 4 :
						for (int y = 0; y < regionHeight; y++) {
							for (int x = 0; x < regionWidth; x++) {
								int rgb = y * regionWidth + x;
								int index = (baseRegions[1] + x)
										* spriteWidth + baseRegions[0]
										+ (regionHeight - y - 1);
								if (indexed) {
									if (ResourceManager.rgbTemp[rgb] != cache.transparentColor) {
										spriteRgb[index] = ResourceManager.rgbTemp[rgb];
									}
								} else if ((ResourceManager.rgbTemp[rgb] & 0xFF000000) != 0) {
									spriteRgb[index] = ResourceManager.rgbTemp[rgb];
								}
							}
						}
						break;
					// Swaps axes without reversing: pixel (x, y) lands at row x, column y.
					case 5 :
						for (int y = 0; y < regionHeight; y++) {
							for (int x = 0; x < regionWidth; x++) {
								int rgb = y * regionWidth + x;
								int index = (baseRegions[1] + x)
										* spriteWidth + baseRegions[0] + y;
								if (indexed) {
									if (ResourceManager.rgbTemp[rgb] != cache.transparentColor) {
										spriteRgb[index] = ResourceManager.rgbTemp[rgb];
									}
								} else if ((ResourceManager.rgbTemp[rgb] & 0xFF000000) != 0) {
									spriteRgb[index] = ResourceManager.rgbTemp[rgb];
								}
							}
						}
						break;
					// Swaps axes and reverses both, landing pixel (x, y) at row width - 1 - x,
					// column height - 1 - y.
					case 6 :
						for (int y = 0; y < regionHeight; y++) {
							for (int x = 0; x < regionWidth; x++) {
								int rgb = y * regionWidth + x;
								int index = (baseRegions[1]
										+ (regionWidth - x - 1)) * spriteWidth
										+ baseRegions[0] + (regionHeight - y - 1);
								if (indexed) {
									if (ResourceManager.rgbTemp[rgb] != cache.transparentColor) {
										spriteRgb[index] = ResourceManager.rgbTemp[rgb];
									}
								} else if ((ResourceManager.rgbTemp[rgb] & 0xFF000000) != 0) {
									spriteRgb[index] = ResourceManager.rgbTemp[rgb];
								}
							}
						}
						break;
					// Swaps axes and reverses rows, landing pixel (x, y) at row width - 1 - x,
					// column y.
					case 7 :
						for (int y = 0; y < regionHeight; y++) {
							for (int x = 0; x < regionWidth; x++) {
								int rgb = y * regionWidth + x;
								int index = (baseRegions[1]
										+ (regionWidth - x - 1)) * spriteWidth
										+ baseRegions[0] + y;
								if (indexed) {
									if (ResourceManager.rgbTemp[rgb] != cache.transparentColor) {
										spriteRgb[index] = ResourceManager.rgbTemp[rgb];
									}
								} else if ((ResourceManager.rgbTemp[rgb] & 0xFF000000) != 0) {
									spriteRgb[index] = ResourceManager.rgbTemp[rgb];
								}
							}
						}
						break;
				}
			} else if (sprite.getModuleType(regionData) == 1) {
				cache.animCount++;
			}
		}
		// Only the low byte of each value is kept, so indexed frames use palettes of at most 256
		// entries.
		if (indexed) {
			if (cache.indexedPixels == null) {
				cache.indexedPixels = new byte[spriteRgb.length];
				for (int k = 0; k < spriteRgb.length; k++) {
					cache.indexedPixels[k] = (byte) spriteRgb[k];
				}
			}
			// Palettes are loaded again after decoding, ensuring the tables exist even when a
			// module image path was taken.
			for (int k = 0; k < sprite.paletteCount; k++) {
				findTransparentIndex(spriteID, k, isTextureSprite);
			}
		} else {
			cache.rawPixels = spriteRgb;
		}
		// The origin is stored so draw calls can place the frame relative to its anchor, as it was
		// in the sprite.
		cache.dimensions = new short[4];
		cache.dimensions[0] = (short) spriteWidth;
		cache.dimensions[1] = (short) spriteHeight;
		cache.dimensions[2] = (short) spriteStartX;
		cache.dimensions[3] = (short) spriteStartY;
		if (isTextureSprite) {
			spriteID -= 237;
		}
		put(makeKey(spriteID, frameID, false, isTextureSprite), cache);
	}

	/**
	 * Renders frame 4 of sprite 213 at the given scale within width by height; with both flags set
	 * the createImage branch runs first, so the result lands in ResourceManager.renderedImage and
	 * null is returned.
	 */
	public static int[] renderFrame(int scale, int width, int height) {
		return renderClipped(213, 4, scale, 0, 0, width, height, 0, true,
				true);
	}

	/**
	 * Draws a prepared non-texture frame scaled by a 12-bit fixed factor around anchor (x, y),
	 * mirrored per flip bits, clipped to clipWidth by clipHeight. The visible part is resampled
	 * into rgbTemp, then turned into an Image, returned as pixels or drawn on screen, in that
	 * order of precedence. Returns null in every case except returnPixels without createImage.
	 */
	private static int[] renderClipped(int spriteID, int frameID, int scale,
			int x, int y, int clipWidth, int clipHeight, int flip,
			boolean returnPixels, boolean createImage) {
		SpriteCache cache = get(makeKey(spriteID, frameID, false, false));
		if (cache == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteID)
					.append(" frameID:").append(frameID).append(" yet!");
			return null;
		}
		int presentPaletteIndex = paletteIndex;
		int[] presentPalette = null;
		byte[] indexedColorBackup = null;
		int[] rgbPixelBackup = null;
		// Indexed data is coloured through the current palette unless ARGB pixels exist and were
		// built with that same palette.
		if (cache.indexedPixels != null) {
			if (cache.rawPixels == null
					|| presentPaletteIndex != cache.rawPixelsPalette) {
				if (palettes[spriteID] != null) {
					presentPalette = palettes[spriteID][presentPaletteIndex];
				}
				indexedColorBackup = cache.indexedPixels;
			} else {
				rgbPixelBackup = cache.rawPixels;
			}
		} else {
			rgbPixelBackup = cache.rawPixels;
		}
		int spriteWidth = cache.dimensions[0] & 0xFFFF;
		int spriteHeight = cache.dimensions[1] & 0xFFFF;
		int spritePosX = cache.dimensions[2];
		int spritePosY = cache.dimensions[3];
		int newWidth = 0;
		int newHeight = 0;
		int widthDelta = 0;
		int heightDelta = 0;
		// Frame bounds are scaled about the anchor; for example origin X -8 and width 16 at scale
		// 8192 (2.0) give begin -16 and end 16, a scaled width of 32.
		int xDeltaBegin = Renderer.fromFixed(spritePosX * scale);
		int yDeltaBegin = Renderer.fromFixed(spritePosY * scale);
		int xDeltaEnd = Renderer.fromFixed((spriteWidth + spritePosX) * scale);
		int yDeltaEnd = Renderer.fromFixed((spriteHeight + spritePosY) * scale);
		int scaledSpriteWidth = xDeltaEnd - xDeltaBegin;
		int scaledSpriteHeight = yDeltaEnd - yDeltaBegin;
		// A frame that scales to zero width or height draws nothing.
		if (scaledSpriteWidth == 0) {
			return null;
		}
		if (scaledSpriteHeight == 0) {
			return null;
		}
		int startX;
		int endX;
		int stepX;
		int drawX;
		// Unflipped, newWidth is the part cut on the left and widthDelta the part cut on the
		// right; in the example above with x = 5, the left edge -11 gives newWidth 11, x 16,
		// columns 11 to 32 and drawX 0.
		if ((flip & 1) == 0) {
			if (x + xDeltaEnd > clipWidth) {
				widthDelta = x + xDeltaEnd - clipWidth;
			}
			if (x + xDeltaBegin < 0) {
				newWidth = -(x + xDeltaBegin);
				x += newWidth;
			}
			startX = newWidth;
			endX = scaledSpriteWidth - widthDelta;
			stepX = 1;
			drawX = x + xDeltaBegin;
		} else {
			if (x - xDeltaBegin > clipWidth) {
				newWidth = x - xDeltaBegin - clipWidth;
			}
			if (x - xDeltaEnd < 0) {
				widthDelta = -(x - xDeltaEnd);
				x += widthDelta;
			}
			startX = scaledSpriteWidth - 1 - widthDelta;
			endX = newWidth - 1;
			stepX = -1;
			drawX = x - xDeltaEnd;
		}
		int startY;
		int endY;
		int stepY;
		int drawY;
		if ((flip & 2) == 0) {
			if (y + yDeltaEnd > clipHeight) {
				heightDelta = y + yDeltaEnd - clipHeight;
			}
			if (y + yDeltaBegin < 0) {
				newHeight = -(y + yDeltaBegin);
				y += newHeight;
			}
			startY = newHeight;
			endY = scaledSpriteHeight - heightDelta;
			stepY = 1;
			drawY = y + yDeltaBegin;
		} else {
			if (y - yDeltaBegin > clipHeight) {
				newHeight = y - yDeltaBegin - clipHeight;
			}
			if (y - yDeltaEnd < 0) {
				heightDelta = -(y - yDeltaEnd);
				y += heightDelta;
			}
			startY = scaledSpriteHeight - 1 - heightDelta;
			endY = newHeight - 1;
			stepY = -1;
			drawY = y - yDeltaEnd;
		}
		// A visible area that does not fit in rgbTemp is not drawn at all.
		if ((scaledSpriteWidth - newWidth - widthDelta)
				* (scaledSpriteHeight - newHeight - heightDelta) >= ResourceManager.rgbTemp.length) {
			return null;
		}
		if (scaledSpriteWidth - newWidth - widthDelta > 0
				&& scaledSpriteHeight - newHeight - heightDelta > 0) {
			// 4.12 fixed-point source steps
			int dx = 16777216 / scale;
			int dy = 16777216 / scale;
			int sx;
			// Forward walks start at startX source steps; for example startX 11 with dx 2048 (0.5)
			// gives 22528, which is source column 5.
			if (stepX > 0) {
				sx = startX * dx;
			} else {
				// Reverse walks start at the last source column, minus the cut, plus just under
				// one pixel so the truncation by >> 12 lands inside that column.
				sx = Renderer.toFixed(spriteWidth - 1) - widthDelta * dx
						+ (1 << 12) - 1;
			}
			int sy;
			if (stepY > 0) {
				sy = startY * dy;
			} else {
				sy = Renderer.toFixed(spriteHeight - 1) - heightDelta * dy
						+ (1 << 12) - 1;
			}
			dx *= stepX;
			dy *= stepY;
			int bufferPos = 0;
			int viewWidth = scaledSpriteWidth - newWidth - widthDelta;
			int[] buffer = ResourceManager.rgbTemp;
			int rowsSkipped = 0;
			if (indexedColorBackup != null) {
				// Output rows are packed with stride viewWidth from rgbTemp start, whatever the
				// flip direction.
				for (int spriteY = startY; spriteY != endY; spriteY += stepY) {
					int yIndex = Renderer.fromFixed(sy);
					int shiftX = sx;
					int spriteLine = yIndex * spriteWidth;
					int spriteBlankPosition = bufferPos;
					// Rows whose source index falls below the frame are skipped and counted,
					// shrinking the output height by that count.
					if (yIndex >= 0 && yIndex < spriteHeight) {
						for (int spriteX = startX; spriteX != endX; spriteX += stepX) {
							buffer[bufferPos] = presentPalette[indexedColorBackup[(shiftX >> 12)
									+ spriteLine] & 0xFF];
							bufferPos++;
							shiftX += dx;
						}
					} else if (yIndex >= 0) {
						rowsSkipped++;
					}
					// Resetting from the row start keeps the stride even when a row was skipped
					// and wrote nothing.
					bufferPos = spriteBlankPosition + viewWidth;
					sy += dy;
				}
			} else {
				for (int spriteY = startY; spriteY != endY; spriteY += stepY) {
					int yIndex = Renderer.fromFixed(sy);
					int shiftX = sx;
					int spriteLine = yIndex * spriteWidth;
					int spriteBlankPosition = bufferPos;
					if (yIndex >= 0 && yIndex < spriteHeight) {
						for (int spriteX = startX; spriteX != endX; spriteX += stepX) {
							buffer[bufferPos] = rgbPixelBackup[(shiftX >> 12)
									+ spriteLine];
							bufferPos++;
							shiftX += dx;
						}
					} else if (yIndex >= 0) {
						rowsSkipped++;
					}
					bufferPos = spriteBlankPosition + viewWidth;
					sy += dy;
				}
			}
			// The Image is created with alpha processing, so zero-alpha pixels stay transparent.
			if (createImage) {
				ResourceManager.renderedImage = Image.createRGBImage(
						ResourceManager.rgbTemp,
						scaledSpriteWidth - newWidth - widthDelta,
						scaledSpriteHeight - newHeight - heightDelta
								- rowsSkipped, true);
				return null;
			}
			if (returnPixels) {
				return ResourceManager.rgbTemp;
			}
			// The output is placed at drawX, drawY, the clipped top-left corner worked out above.
			Renderer.drawRgb(Renderer.graphics, ResourceManager.rgbTemp,
					scaledSpriteWidth - newWidth - widthDelta, drawX, drawY,
					scaledSpriteWidth - newWidth - widthDelta,
					scaledSpriteHeight - newHeight - heightDelta - rowsSkipped,
					true);
			return null;
		}
		return null;
	}

	/**
	 * Draws on the 240 by 320 area through drawSpriteFrame, passing the flip bits as they are.
	 */
	public static void drawSprite(int spriteID, int frameID, int scale,
			int xPos, int yPos, int flip) {
		drawSpriteFrame(spriteID, frameID, scale, xPos, yPos, flip);
	}

	/**
	 * Expands one module's data into palette indexes in rgbTemp, row-major, using the encoding
	 * named by sprite.dataFormat. Output values are colour indexes, not colours; prepareSprite
	 * copies them into the frame and later maps them through a palette.
	 */
	private static void decodePixels(GameSprite sprite, int moduleId,
			byte[] moduleData) {
		int offset = 0;
		int sizeX = sprite.getModuleWidth(moduleId);
		int sizeY = sprite.getModuleHeight(moduleId);
		int currentPixel = 0;
		int numberOfPixels = sizeX * sizeY;
		if (numberOfPixels > ResourceManager.rgbTemp.length) {
			new StringBuffer().append(
					"ERROR: sizeX x sizeY > s_rgbTemp.length (").append(sizeX)
					.append(" x ").append(sizeY).append(" = ").append(
							numberOfPixels).append(" > ").append(
							ResourceManager.rgbTemp.length).append(") !!!");
		}
		int[] s_rgbTemp = ResourceManager.rgbTemp;
		// Each byte holds both a colour index (bits under pixelMasks[0]) and a run length (bits
		// above pixelShifts[0]); the run writes repeat + 1 pixels, so a stored length of 0 means
		// one pixel.
		if (sprite.dataFormat == 25840) {
			while (currentPixel < numberOfPixels) {
				int value = moduleData[offset++] & 0xFF;
				int color = value & sprite.pixelMasks[0];
				int repeat = value >> sprite.pixelShifts[0];
				while (repeat-- >= 0) {
					s_rgbTemp[currentPixel++] = color;
				}
			}
		} else if (sprite.dataFormat == 10225) {
			while (currentPixel < numberOfPixels) {
				int value = (moduleData[offset++] & 0xFF);
				if (value > 127) {
					int color = moduleData[offset++] & 0xFF;
					int repeat = value - 128;
					while (repeat-- > 0) {
						s_rgbTemp[currentPixel++] = color;
					}
				} else {
					s_rgbTemp[currentPixel++] = value;
				}
			}
		} else if (sprite.dataFormat == 22258) {
			while (currentPixel < numberOfPixels) {
				int value = (moduleData[offset++] & 0xFF);
				if (value > 127) {
					int repeat = value - 128;
					while (repeat-- > 0) {
						s_rgbTemp[currentPixel++] = moduleData[offset++] & 0xFF;
					}
				} else {
					int color = moduleData[offset++] & 0xFF;
					int repeat = value;
					while (repeat-- > 0) {
						s_rgbTemp[currentPixel++] = color;
					}
				}
			}
		} else if (sprite.dataFormat == 5632) {
			while (currentPixel < numberOfPixels) {
				int value = moduleData[offset++];
				s_rgbTemp[currentPixel++] = (value >> 4) & 0xF;
				s_rgbTemp[currentPixel++] = value & 0xF;
			}
		} else if (sprite.dataFormat == 1024) {
			while (currentPixel < numberOfPixels) {
				int value = moduleData[offset++];
				s_rgbTemp[currentPixel++] = (value >> 6) & 0x3;
				s_rgbTemp[currentPixel++] = (value >> 4) & 0x3;
				s_rgbTemp[currentPixel++] = (value >> 2) & 0x3;
				s_rgbTemp[currentPixel++] = value & 0x3;
			}
		} else if (sprite.dataFormat == 512) {
			while (currentPixel < numberOfPixels) {
				int value = moduleData[offset++];
				s_rgbTemp[currentPixel++] = (value >> 7) & 0x1;
				s_rgbTemp[currentPixel++] = (value >> 6) & 0x1;
				s_rgbTemp[currentPixel++] = (value >> 5) & 0x1;
				s_rgbTemp[currentPixel++] = (value >> 4) & 0x1;
				s_rgbTemp[currentPixel++] = (value >> 3) & 0x1;
				s_rgbTemp[currentPixel++] = (value >> 2) & 0x1;
				s_rgbTemp[currentPixel++] = (value >> 1) & 0x1;
				s_rgbTemp[currentPixel++] = value & 0x1;
			}
		} else if (sprite.dataFormat == 22018) {
			while (currentPixel < numberOfPixels) {
				int value = moduleData[offset++] & 0xFF;
				s_rgbTemp[currentPixel++] = value;
			}
		} else {
			new StringBuffer()
					.append(
							"ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ")
					.append(sprite.dataFormat);
		}
	}

	/**
	 * Prepares a normal sprite's frame so that drawSprite, renderClipped and getScaledHeight can
	 * find it.
	 */
	public static void prepareFrame(int spriteID, int frameID) {
		prepareSprite(spriteID, frameID, null, false);
	}

	/**
	 * Behaves exactly like prepareFrame.
	 */
	public static void prepareFrameRaw(int spriteID, int frameID) {
		prepareSprite(spriteID, frameID, null, false);
	}

	/**
	 * Prepares a texture sprite's frame under its texture key, for drawFrame, drawStretchedX and
	 * drawStretchedY.
	 */
	public static void prepareTextureFrame(int spriteID, int frameID) {
		prepareSprite(spriteID, frameID, null, true);
	}

	/**
	 * Prepares every frame used by animation 0 of a texture sprite and stores the timing table
	 * under the sprite's animation key with frame 0. releaseSprite reads that table back to remove
	 * the same frames, so the two calls pair.
	 */
	public static void prepareAllFrames(int spriteID) {
		SpriteCache cache = new SpriteCache();
		GameSprite sprite = ResourceManager.textureSprites[spriteID];
		int numFrames = sprite.getAnimFrameCount(0);
		cache.frameCount = numFrames;
		// Five shorts per frame; the fifth keeps the prepared frame ID so release can rebuild each
		// frame key.
		cache.frameData = new short[numFrames * 5];
		for (int i = 0; i < numFrames; i++) {
			int frameID = sprite.getAnimFrame(0, i);
			prepareSprite(spriteID, frameID, null, true);
			cache.frameData[i * 5] = (short) (sprite
					.getAnimFrameTime(0, i));
			cache.frameData[i * 5 + 1] = (short) sprite
					.getAnimFrameOffsetX(sprite.animFrameStart[0] + i);
			cache.frameData[i * 5 + 2] = (short) sprite
					.getAnimFrameOffsetY(sprite.animFrameStart[0] + i);
			cache.frameData[i * 5 + 3] = (short) (sprite
					.getAnimFrameFlags(0, i));
			cache.frameData[i * 5 + 4] = (short) frameID;
		}
		// Stored last, after every frame is in the cache, under a key whose animation bit keeps it
		// apart from frame 0 itself.
		put(
				makeKey(spriteID, 0, true, true),
				cache);
	}

	/**
	 * Removes a normal sprite's prepared frame; missing frames are ignored.
	 */
	public static void releaseFrame(int spriteID, int frameID) {
		releaseFrameWithType(spriteID, frameID, false);
	}

	/**
	 * Removes one prepared frame; the type flag must match the one used to prepare it, or a
	 * different key is built and nothing is removed.
	 */
	public static void releaseFrameWithType(int spriteID, int frameID,
			boolean isTextureSprite) {
		remove(makeKey(spriteID, frameID, false, isTextureSprite));
	}

	/**
	 * Drops both palette tables of one slot so the next prepare reloads them; texture sprites must
	 * be passed with their 237 offset to reach their slots.
	 */
	public static void clearPalettes(int spriteID) {
		if (defaultPalettes[spriteID] != null) {
			for (int i = 0; i < defaultPalettes[spriteID].length; i++) {
				defaultPalettes[spriteID][i] = null;
			}
		}
		if (palettes[spriteID] != null) {
			for (int i = 0; i < palettes[spriteID].length; i++) {
				palettes[spriteID][i] = null;
			}
		}
		defaultPalettes[spriteID] = null;
		palettes[spriteID] = null;
	}

	/**
	 * Undoes prepareAllFrames: removes every frame listed in the animation table, then the table
	 * itself. Without a prepared table it only builds a message and returns.
	 */
	public static void releaseSprite(int spriteID) {
		SpriteCache cache = get(makeKey(spriteID, 0,
				true, true));
		if (cache == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteID)
					.append(" frameID:").append(0).append(" yet!");
			return;
		}
		for (int i = 0; i < cache.frameCount; i++) {
			remove(makeKey(spriteID,
					cache.frameData[i * 5 + 4], false, true));
		}
		remove(makeKey(spriteID, 0, true,
				true));
	}

	/**
	 * Draws a prepared normal frame clipped to a 240 by 320 area, with clip used as the flip bits.
	 */
	public static void drawSpriteFrame(int spriteID, int frameID, int scale,
			int x, int y, int clip) {
		renderClipped(spriteID, frameID, scale, x, y, 240, 320, clip, false,
				false);
	}

	/**
	 * Draws a prepared texture frame stretched to scaleX by scaleY pixels at (dstX, dstY),
	 * mirrored per flip bits and clipped to a 240 by 320 area. Resampling into rgbTemp follows
	 * renderClipped, but the scale factors come from the target size.
	 */
	public static void drawFrame(int spriteID, int frameID, int scaleX,
			int scaleY, int dstX, int dstY, int flip) {
		SpriteCache cache = get(makeKey(spriteID, frameID, false, true));
		if (cache == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteID)
					.append(" frameID:").append(frameID).append(" yet!");
			return;
		}
		spriteID += 237;
		int presentPaletteIndex = paletteIndex;
		int[] presentPalette = null;
		byte[] indexedColorBackup = null;
		int[] rgbPixelBackup = null;
		// Same source choice as renderClipped: palette lookup unless ARGB pixels exist for the
		// current palette.
		if (cache.indexedPixels != null) {
			if (cache.rawPixels == null
					|| presentPaletteIndex != cache.rawPixelsPalette) {
				if (palettes[spriteID] != null) {
					presentPalette = palettes[spriteID][presentPaletteIndex];
				} else {
					presentPalette = defaultPalettes[spriteID][presentPaletteIndex];
				}
				indexedColorBackup = cache.indexedPixels;
			} else {
				rgbPixelBackup = cache.rawPixels;
			}
		} else {
			rgbPixelBackup = cache.rawPixels;
		}
		int srcWidth = cache.dimensions[0] & 0xFFFF;
		int srcHeight = cache.dimensions[1] & 0xFFFF;
		int srcPosX = cache.dimensions[2];
		int srcPosY = cache.dimensions[3];
		int begX = 0;
		int begY = 0;
		int endX = 0;
		int endY = 0;
		// Scale per axis is target size over source size in 12-bit fixed; for example 64 over a
		// 32-pixel source gives 2.0.
		int modX = Renderer.fixedDiv(
				Renderer.toFixed(scaleX), Renderer.toFixed(srcWidth));
		int modY = Renderer.fixedDiv(
				Renderer.toFixed(scaleY), Renderer.toFixed(srcHeight));
		// Frame bounds scaled about the anchor, as in renderClipped, with separate X and Y
		// factors.
		int viewPosX = Renderer.fromFixed(srcPosX * modX);
		int viewPosY = Renderer.fromFixed(srcPosY * modY);
		int viewEndX = Renderer.fromFixed((srcWidth + srcPosX)
				* modX);
		int viewEndY = Renderer.fromFixed((srcHeight + srcPosY)
				* modY);
		int viewWidth = viewEndX - viewPosX;
		int viewHeight = viewEndY - viewPosY;
		if (viewWidth == 0) {
			return;
		}
		if (viewHeight == 0) {
			return;
		}
		int startX;
		int stopX;
		int stepX;
		// Unflipped, dstX is the left edge; endX is the overflow past 240 plus the origin offset,
		// and begX the part left of 0.
		if ((flip & 1) == 0) {
			if (dstX + viewEndX > 240) {
				endX = dstX + viewEndX - 240;
			}
			if (dstX < 0) {
				begX = -dstX;
				dstX += begX;
			}
			startX = begX;
			stopX = viewWidth - endX;
			stepX = 1;
		} else {
			// Mirrored, rightX marks the right end of the scaled frame; the cut past 240 becomes
			// begX and the part left of 0 becomes endX, walked from the high end down.
			int rightX = dstX + viewEndX;
			if (rightX > 240) {
				begX = rightX - 240;
			}
			if (rightX - viewEndX < 0) {
				endX = -(rightX - viewEndX);
				rightX += endX;
			}
			startX = viewWidth - 1 - endX;
			stopX = begX - 1;
			stepX = -1;
			dstX = rightX - viewEndX;
		}
		int startY;
		int stopY;
		int stepY;
		if ((flip & 2) == 0) {
			if (dstY + viewEndY > 320) {
				endY = dstY + viewEndY - 320;
			}
			if (dstY < 0) {
				begY = -dstY;
				dstY += begY;
			}
			startY = begY;
			stopY = viewHeight - endY;
			stepY = 1;
		} else {
			// Mirrored vertically, dstY is treated as the bottom edge and moved up by viewEndY
			// after clipping.
			if (dstY > 320) {
				begY = dstY - 320;
			}
			if (dstY - viewEndY < 0) {
				endY = -(dstY - viewEndY);
				dstY += endY;
			}
			startY = viewHeight - 1 - endY;
			stopY = begY - 1;
			stepY = -1;
			dstY -= viewEndY;
		}
		// As in renderClipped, a visible area larger than rgbTemp draws nothing.
		if ((viewWidth - begX - endX)
				* (viewHeight - begY - endY) >= ResourceManager.rgbTemp.length) {
			return;
		}
		if (viewWidth - begX - endX > 0 && viewHeight - begY - endY > 0) {
			// Source step per output pixel is 1 / scale in 12-bit fixed; a scale of 2.0 (8192)
			// gives 2048, half a source pixel.
			int dx = 16777216 / modX;
			int dy = 16777216 / modY;
			int sx;
			if (stepX > 0) {
				sx = startX * dx;
			} else {
				sx = Renderer.toFixed(srcWidth - 1)
						- endX * dx + (1 << 12) - 1;
			}
			int sy;
			if (stepY > 0) {
				sy = startY * dy;
			} else {
				sy = Renderer.toFixed(srcHeight - 1)
						- endY * dy + (1 << 12) - 1;
			}
			dx *= stepX;
			dy *= stepY;
			int bufferPos = 0;
			int viewWidth2 = viewWidth - begX - endX;
			int[] buffer = ResourceManager.rgbTemp;
			int rowsSkipped = 0;
			if (indexedColorBackup != null) {
				for (int spriteY = startY; spriteY != stopY; spriteY += stepY) {
					int yIndex = Renderer.fromFixed(sy);
					int shiftX = sx;
					int spriteLine = yIndex * srcWidth;
					int spriteBlankPosition = bufferPos;
					if (yIndex >= 0 && yIndex < srcHeight) {
						for (int spriteX = startX; spriteX != stopX; spriteX += stepX) {
							buffer[bufferPos] = presentPalette[indexedColorBackup[(shiftX >> 12)
									+ spriteLine] & 0xFF];
							bufferPos++;
							shiftX += dx;
						}
					} else if (yIndex >= 0) {
						rowsSkipped++;
					}
					bufferPos = spriteBlankPosition + viewWidth2;
					sy += dy;
				}
			} else {
				for (int spriteY = startY; spriteY != stopY; spriteY += stepY) {
					int yIndex = Renderer.fromFixed(sy);
					int shiftX = sx;
					int spriteLine = yIndex * srcWidth;
					int spriteBlankPosition = bufferPos;
					if (yIndex >= 0 && yIndex < srcHeight) {
						for (int spriteX = startX; spriteX != stopX; spriteX += stepX) {
							buffer[bufferPos] = rgbPixelBackup[(shiftX >> 12)
									+ spriteLine];
							bufferPos++;
							shiftX += dx;
						}
					} else if (yIndex >= 0) {
						rowsSkipped++;
					}
					bufferPos = spriteBlankPosition + viewWidth2;
					sy += dy;
				}
			}
			Renderer.drawRgb(Renderer.graphics, ResourceManager.rgbTemp,
					viewWidth - begX - endX, dstX, dstY,
					viewWidth - begX - endX,
					viewHeight - begY - endY - rowsSkipped, true);
			return;
		}
	}

	/**
	 * Draws a prepared texture frame into a screen band from startX to endX whose top edge
	 * slides from topStart to topEnd and bottom edge from bottomStart to bottomEnd, a trapezoid.
	 * Each band column takes one source row, stepped linearly, and stretches that row's full width
	 * over the column's span. Columns are built as buffer rows and drawn with the axes swapped, so
	 * the band is clipped to 320 along it and 240 across it.
	 */
	public static void drawStretchedX(int spriteID, int frameID, int startX,
			int endX, int topStart, int bottomStart, int topEnd, int bottomEnd,
			int flip) {
		// Requires a non-empty band and edges that do not cross; anything else draws nothing.
		if (startX >= endX || topStart > bottomStart || topEnd > bottomEnd) {
			return;
		}
		if (endX <= 0 || startX >= 320) {
			return;
		}
		SpriteCache cache = get(makeKey(spriteID, frameID, false, true));
		if (cache == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteID)
					.append(" frameID:").append(frameID).append(" yet!");
			return;
		}
		spriteID += 237;
		int presentPaletteIndex = paletteIndex;
		boolean flipX = (flip & 1) != 0;
		boolean flipY = (flip & 2) != 0;
		int srcWidth = cache.dimensions[0] & 0xFFFF;
		int srcHeight = cache.dimensions[1] & 0xFFFF;
		// Source rows advance by srcHeight / width per column; for example 16 rows over 80 columns
		// gives 65536 / 80 = 819, about 0.2 row per column.
		int width = endX - startX;
		int fixedSrcHeight = Renderer.toFixed(srcHeight);
		int heightSrcStep = fixedSrcHeight / width;
		int itScStart = 0;
		// Flipped vertically, the walk starts at the last source row and moves upward.
		if (flipY) {
			itScStart = fixedSrcHeight - heightSrcStep;
			heightSrcStep = -heightSrcStep;
		}
		int itSrcWidth = Renderer.toFixed(srcWidth);
		// Edges move linearly across the band: upperStep for the top edge and lowerStep for the
		// bottom one, both in 12-bit fixed per column.
		int upperStep = Renderer.toFixed(topEnd - topStart) / width;
		int lowerStep = Renderer.toFixed(bottomEnd - bottomStart) / width;
		int upperPos = Renderer.toFixed(topStart);
		int lowerPos = Renderer.toFixed(bottomStart);
		// Columns left of 0 are skipped by advancing the source row and both edges by the cut
		// amount.
		if (startX < 0) {
			int delta = 0 - startX;
			width -= delta;
			if (width <= 0) {
				return;
			}
			itScStart += heightSrcStep * delta;
			if (itScStart < 0 || itScStart >= fixedSrcHeight) {
				return;
			}
			upperPos += upperStep * delta;
			lowerPos += lowerStep * delta;
			topStart = Renderer.fromFixed(upperPos);
			bottomStart = Renderer.fromFixed(lowerPos);
			startX = 0;
		}
		int srcRow = Renderer.fromFixed(itScStart);
		if (srcRow < 0 || srcRow >= srcHeight) {
			return;
		}
		// Columns past 320 are cut off by pulling both far-end edge values back by the same
		// per-column steps.
		if (endX > 320) {
			int delta = endX - 320;
			width -= delta;
			if (width <= 0) {
				return;
			}
			topEnd = Renderer.fromFixed(Renderer.toFixed(topEnd) - upperStep * delta);
			bottomEnd = Renderer.fromFixed(Renderer.toFixed(bottomEnd) - lowerStep * delta);
			endX = 320;
		}
		// Buffer rows span the full range any column may cover, clamped to 0 to 240; each column
		// fills only its own part.
		int minY = Math.min(topStart, topEnd);
		if (minY < 0) {
			minY = 0;
		}
		int maxY = Math.max(bottomStart, bottomEnd);
		if (maxY > 240) {
			maxY = 240;
		}
		int columnHeight = maxY - minY;
		if (columnHeight <= 0) {
			return;
		}
		int buffSize = columnHeight * width;
		if (buffSize >= ResourceManager.rgbTemp.length) {
			return;
		}
		// The whole buffer is cleared first, because columns write only between their edges and
		// the rest must stay transparent.
		ResourceManager.clearArray(ResourceManager.rgbTemp, 0, buffSize);
		int[] palette = null;
		byte[] indexedPixels = null;
		int[] rgbPixels = null;
		if (cache.indexedPixels != null) {
			if (SpriteCache.palettes[spriteID] != null) {
				palette = SpriteCache.palettes[spriteID][presentPaletteIndex];
			} else {
				palette = defaultPalettes[spriteID][presentPaletteIndex];
			}
			indexedPixels = cache.indexedPixels;
		} else {
			rgbPixels = cache.rawPixels;
		}
		int top = Renderer.fromFixed(upperPos);
		int bottom = Renderer.fromFixed(lowerPos);
		int k = columnHeight;
		int buffOffset = 0;
		int[] buff = ResourceManager.rgbTemp;
		// Each screen column becomes one row of the buffer, drawn rotated.
		if (palette != null) {
			for (int i = startX; i < endX; i++) {
				if (top < bottom && top < maxY && bottom > minY) {
					int s = 0;
					int v = 0;
					int slice_loc2 = buffOffset;
					int pixel = srcRow * srcWidth;
					// Source X steps per output pixel so the whole row width fits between top and
					// bottom; flipping X starts at the last column and walks back.
					int itHeightSrcStep = itSrcWidth / (bottom - top);
					if (flipX) {
						s = itSrcWidth - itHeightSrcStep;
						itHeightSrcStep = -itHeightSrcStep;
					}
					// A column starting above minY skips the hidden source part; otherwise its
					// output starts lower in its buffer row.
					if (top < minY) {
						s += itHeightSrcStep * (minY - top);
						top = minY;
					} else {
						slice_loc2 += top - minY;
					}
					if (bottom > maxY) {
						bottom = maxY;
					}
					int pv = palette[indexedPixels[pixel] & 0xFF];
					for (; top < bottom; top++) {
						int ns = s >> 12;
						// The palette lookup is redone only when the integer source position
						// changes, saving work when the image is enlarged.
						if (v != ns) {
							pixel += ns - v;
							pv = palette[indexedPixels[pixel] & 0xFF];
							v = ns;
						}
						buff[slice_loc2] = pv;
						slice_loc2++;
						s += itHeightSrcStep;
					}
				}
				// Each column always advances one buffer row of length k, even when it draws
				// nothing, so columns stay aligned with screen positions.
				buffOffset += k;
				upperPos += upperStep;
				lowerPos += lowerStep;
				itScStart += heightSrcStep;
				top = upperPos >> 12;
				bottom = lowerPos >> 12;
				srcRow = itScStart >> 12;
			}
		} else {
			for (int i = startX; i < endX; i++) {
				if (top < bottom && top < maxY && bottom > minY) {
					int s = 0;
					int v = 0;
					int slice_loc2 = buffOffset;
					int pixel = srcRow * srcWidth;
					int itHeightSrcStep = itSrcWidth / (bottom - top);
					if (flipX) {
						s = itSrcWidth - itHeightSrcStep;
						itHeightSrcStep = -itHeightSrcStep;
					}
					if (top < minY) {
						s += itHeightSrcStep * (minY - top);
						top = minY;
					} else {
						slice_loc2 += top - minY;
					}
					if (bottom > maxY) {
						bottom = maxY;
					}
					int pv = rgbPixels[pixel];
					for (; top < bottom; top++) {
						int ns = s >> 12;
						if (v != ns) {
							pixel += ns - v;
							pv = rgbPixels[pixel];
							v = ns;
						}
						buff[slice_loc2] = pv;
						slice_loc2++;
						s += itHeightSrcStep;
					}
				}
				buffOffset += k;
				upperPos += upperStep;
				lowerPos += lowerStep;
				itScStart += heightSrcStep;
				top = upperPos >> 12;
				bottom = lowerPos >> 12;
				srcRow = itScStart >> 12;
			}
		}
		// Buffer rows are columns on screen: the block k wide and width tall goes to (minY,
		// startX), following the swapped axes.
		Renderer.drawRgb(Renderer.graphics, buff, k, minY, startX, k,
				width, true);
	}

	/**
	 * Draws a prepared texture frame into a band of rows from startY to endY, with left and
	 * right edges sliding from leftStart and rightStart to leftEnd and rightEnd. Each band row
	 * takes one source column, stepped linearly, stretched over the row's span. Rows become buffer
	 * columns of height k and are drawn with axes swapped, clipped to 240 along it and 320
	 * across.
	 */
	public static void drawStretchedY(int spriteID, int frameID, int startY,
			int endY, int leftStart, int leftEnd, int rightEnd, int rightStart,
			int flip) {
		// Requires a non-empty band and edges that move the right way; anything else draws
		// nothing.
		if (endY <= startY || rightStart < leftStart || rightEnd < leftEnd) {
			return;
		}
		if (endY <= 0 || startY >= 240) {
			return;
		}
		SpriteCache cache = get(makeKey(spriteID, frameID, false, true));
		if (cache == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteID)
					.append(" frameID:").append(frameID).append(" yet!");
			return;
		}
		spriteID += 237;
		int presentPaletteIndex = paletteIndex;
		boolean flipX = (flip & 1) != 0;
		int srcWidth = cache.dimensions[0] & 0xFFFF;
		int srcHeight = cache.dimensions[1] & 0xFFFF;
		int height = endY - startY;
		int fixedSrcWidth = Renderer.toFixed(srcWidth);
		// Source columns advance by srcWidth / height per band row, in 12-bit fixed.
		int widthSrcStep = fixedSrcWidth / height;
		int itScStart = 0;
		int leftStep = Renderer.toFixed(leftEnd - leftStart) / height;
		int rightStep = Renderer.toFixed(rightEnd - rightStart) / height;
		int scaleWidthStep = 0;
		// Band rows per pixel of left-edge movement, used below to work out how many rows to skip
		// when an edge passes 320; left at 0 when that edge does not move.
		if (leftEnd != leftStart) {
			scaleWidthStep = Renderer.toFixed(height)
					/ Renderer.abs(leftEnd - leftStart);
		}
		int leftPos = Renderer.toFixed(leftStart);
		int rightPos = Renderer.toFixed(rightStart);
		// Rows before 0 are skipped by advancing the source column and both edges by the cut
		// amount.
		if (startY < 0) {
			int delta = 0 - startY;
			height -= delta;
			itScStart = widthSrcStep * delta;
			if (itScStart < 0 || itScStart >= fixedSrcWidth) {
				return;
			}
			leftPos += leftStep * delta;
			rightPos += rightStep * delta;
			leftStart = Renderer.fromFixed(leftPos);
			rightStart = Renderer.fromFixed(rightPos);
			startY = 0;
		}
		int srcColumn = Renderer.fromFixed(itScStart);
		if (srcColumn < 0 || srcColumn >= srcWidth || height <= 0) {
			return;
		}
		// Rows past 240 are cut off by pulling the far-end edge values back by the same per-row
		// steps.
		if (endY > 240) {
			int delta = endY - 240;
			height -= delta;
			leftEnd = Renderer.fromFixed(Renderer.toFixed(leftEnd) - leftStep * delta);
			rightEnd = Renderer.fromFixed(Renderer.toFixed(rightEnd) - rightStep * delta);
			endY = 240;
		}
		// When the start edge lies at or past 320, the rows until it comes back on screen are
		// skipped and the band start moves down by that count.
		if (leftStart >= 320) {
			int delta = Renderer.fromFixed((leftStart - 320 + 1) * scaleWidthStep);
			height -= delta;
			startY += delta;
			itScStart += widthSrcStep * delta;
			if (itScStart < 0 || itScStart >= fixedSrcWidth) {
				return;
			}
			rightPos += rightStep * delta;
			rightStart = Renderer.fromFixed(rightPos);
			leftStart = 319;
			leftPos = Renderer.toFixed(319);
		}
		// When the end edge lies at or past 320, rows are cut from the far end and endY is
		// recomputed from the new height.
		if (leftEnd >= 320) {
			int delta = Renderer.fromFixed((leftEnd - 320 + 1) * scaleWidthStep);
			height -= delta;
			endY = startY + height;
			rightEnd = Renderer.fromFixed(Renderer.toFixed(rightEnd) - rightStep * delta);
			leftEnd = 319;
		}
		if (height <= 0) {
			return;
		}
		// The buffer spans the widest range any row may cover, clamped to 0 to 320.
		int minX = Math.min(leftStart, leftEnd);
		if (minX < 0) {
			minX = 0;
		}
		int maxX = Math.max(rightEnd, rightStart);
		if (maxX > 320) {
			maxX = 320;
		}
		int rowWidth = maxX - minX;
		if (rowWidth <= 0) {
			return;
		}
		if (rowWidth * height >= ResourceManager.rgbTemp.length) {
			return;
		}
		int[] palette = null;
		byte[] indexedPixels = null;
		int[] rgbPixels = null;
		if (cache.indexedPixels != null) {
			if (SpriteCache.palettes[spriteID] != null) {
				palette = SpriteCache.palettes[spriteID][presentPaletteIndex];
			} else {
				palette = defaultPalettes[spriteID][presentPaletteIndex];
			}
			indexedPixels = cache.indexedPixels;
		} else {
			rgbPixels = cache.rawPixels;
		}
		int left = Renderer.fromFixed(leftPos);
		int right = Renderer.fromFixed(rightPos);
		int k = height;
		int[] buff = ResourceManager.rgbTemp;
		// Rows wholly off screen write nothing, so the buffer is cleared first, as in
		// drawStretchedX.
		ResourceManager.clearArray(buff, 0, rowWidth * k);
		if (palette != null) {
			for (int i = startY; i < endY; i++) {
				if (right >= minX && left < maxX) {
					// clear the parts of this line outside the span
					int clearPos = i - startY;
					// Each row also blanks the buffer cells left of its span and right of it,
					// stepping k cells at a time through its buffer column.
					for (int j = left - minX - 1; j >= 0; j--) {
						buff[clearPos] = 0;
						clearPos += k;
					}
					clearPos = (rowWidth - 1) * k + i - startY;
					for (int j = maxX - right - 1; j >= 0; j--) {
						buff[clearPos] = 0;
						clearPos -= k;
					}
					// Rows where left is not below right keep only the blanked cells.
					if (left < right) {
						int slice_loc2 = i - startY;
						int s = 0;
						int v = 0;
						int pixel = srcColumn;
						if (flipX) {
							pixel = srcWidth - 1 - srcColumn;
						}
						// Source Y steps per output pixel so the full source height fits between
						// left and right; moving one source row adds srcWidth to the pixel index.
						int itHeightSrcStep = Renderer.toFixed(srcHeight)
								/ (right - left);
						if (left < minX) {
							s = itHeightSrcStep * (minX - left);
							left = minX;
						} else {
							slice_loc2 += k * (left - minX);
						}
						if (right > maxX) {
							right = maxX;
						}
						int pv = palette[indexedPixels[pixel] & 0xFF];
						for (; left < right; left++) {
							int ns = s >> 12;
							if (v != ns) {
								pixel += (ns - v) * srcWidth;
								pv = palette[indexedPixels[pixel] & 0xFF];
								v = ns;
							}
							buff[slice_loc2] = pv;
							slice_loc2 += k;
							s += itHeightSrcStep;
						}
					}
				}
				leftPos += leftStep;
				rightPos += rightStep;
				itScStart += widthSrcStep;
				left = leftPos >> 12;
				right = rightPos >> 12;
				srcColumn = itScStart >> 12;
			}
		} else {
			for (int i = startY; i < endY; i++) {
				if (right >= minX && left < maxX) {
					// clear the parts of this line outside the span
					int clearPos = i - startY;
					for (int j = left - minX - 1; j >= 0; j--) {
						buff[clearPos] = 0;
						clearPos += k;
					}
					clearPos = (rowWidth - 1) * k + i - startY;
					for (int j = maxX - right - 1; j >= 0; j--) {
						buff[clearPos] = 0;
						clearPos -= k;
					}
					if (left < right) {
						int slice_loc2 = i - startY;
						int s = 0;
						int v = 0;
						int pixel = srcColumn;
						if (flipX) {
							pixel = srcWidth - 1 - srcColumn;
						}
						int itHeightSrcStep = Renderer.toFixed(srcHeight)
								/ (right - left);
						if (left < minX) {
							s = itHeightSrcStep * (minX - left);
							left = minX;
						} else {
							slice_loc2 += k * (left - minX);
						}
						if (right > maxX) {
							right = maxX;
						}
						int pv = rgbPixels[pixel];
						for (; left < right; left++) {
							int ns = s >> 12;
							if (v != ns) {
								pixel += (ns - v) * srcWidth;
								pv = rgbPixels[pixel];
								v = ns;
							}
							buff[slice_loc2] = pv;
							slice_loc2 += k;
							s += itHeightSrcStep;
						}
					}
				}
				leftPos += leftStep;
				rightPos += rightStep;
				itScStart += widthSrcStep;
				left = leftPos >> 12;
				right = rightPos >> 12;
				srcColumn = itScStart >> 12;
			}
		}
		// Buffer columns are rows on screen: the block k wide and rowWidth tall goes to (startY,
		// minX), following the swapped axes.
		Renderer.drawRgb(Renderer.graphics, buff, k, startY, minX, k,
				rowWidth, true);
	}

	/**
	 * Returns the prepared frame's stored height scaled by the 12-bit fixed scale factor, or 0
	 * when the frame is not prepared; for example height 40 at 6144 (1.5) gives 60.
	 */
	public static int getScaledHeight(int spriteID, int frameID, int scale) {
		SpriteCache cache = get(makeKey(spriteID, frameID, false, false));
		if (cache == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteID)
					.append(" frameID:").append(frameID).append(" yet!");
			return 0;
		}
		return Renderer.fromFixed(cache.dimensions[1] * scale);
	}

	public static void resetPaletteIndex() {
		paletteIndex = 0;
	}

	/**
	 * Chooses which palette every later indexed draw uses; the value must be below the
	 * paletteCount of each sprite drawn.
	 */
	public static void setPaletteIndex(int randomPaletteIndex) {
		paletteIndex = randomPaletteIndex;
	}

}
