/*
 * One loaded sprite: palettes, modules, frames built from placed modules, and animations that list
 * frames. Its arrays are filled by whoever loads the sprite; SpriteCache only reads them.
 */
import javax.microedition.lcdui.Image;

/**
 * A sprite's data in plain arrays. Frame-module entries place modules in frames, anim-frame
 * entries place frames in animations; both are indexed globally, each frame and animation
 * starting at its own entry.
 */
public final class GameSprite {

	/**
	 * Number of palettes in paletteColors[0].
	 */
	public int paletteCount;

	/**
	 * ARGB colours, read as paletteColors[0][palette][colour].
	 */
	public int[][][] paletteColors;

	/**
	 * Sprite flags; with bit 0x100000 set, frame module counts are in frameModuleCountShort,
	 * otherwise in frameModuleCount.
	 */
	public int flags;

	/**
	 * Module count of each frame, read as unsigned shorts.
	 */
	public short[] frameModuleCountShort;

	/**
	 * Module count of each frame, read as unsigned bytes.
	 */
	public byte[] frameModuleCount;

	/**
	 * First frame-module entry of each frame.
	 */
	public int[] frameModuleStart;

	/**
	 * Module of each frame-module entry.
	 */
	public int[] frameModuleIds;

	/**
	 * Position of each frame-module entry, relative to the frame's anchor.
	 */
	public int[] frameModuleX;

	public int[] frameModuleY;

	/**
	 * Flags of each frame-module entry; the low 3 bits are the transform, 4 to 7 swapping
	 * axes.
	 */
	public byte[] frameModuleFlags;

	/**
	 * Size of each module in pixels.
	 */
	public int[] moduleWidths;

	public int[] moduleHeights;

	/**
	 * Type of each module: 0 is a pixel module.
	 */
	public byte[] moduleTypes;

	/**
	 * Encoded colour indexes of each module in dataFormat, or null when the sprite has none and
	 * uses moduleImages.
	 */
	public byte[][] moduleData;

	/**
	 * ARGB module images per palette and module, or null.
	 */
	public Image[][] moduleImages;

	/**
	 * Encoding of moduleData: 25840, 10225, 22258, 5632, 1024, 512 or 22018.
	 */
	public int dataFormat;

	/**
	 * Colour mask and run-length shift of the 25840 encoding.
	 */
	public int[] pixelMasks;

	public int[] pixelShifts;

	/**
	 * Palette that moduleImages are read with.
	 */
	public int currentPalette;

	/**
	 * Frame count and first anim-frame entry of each animation.
	 */
	public int[] animFrameCounts;

	public int[] animFrameStart;

	/**
	 * Frame ID, time, offsets and flags of each anim-frame entry.
	 */
	public int[] animFrames;

	public int[] animFrameTimes;

	public int[] animFrameOffsetX;

	public int[] animFrameOffsetY;

	public int[] animFrameFlags;

	/**
	 * Fills rect with left, top, right and bottom of the frame's modules placed at (x, y); a
	 * module whose transform swaps axes counts with width and height swapped. An empty frame
	 * gives the point (x, y).
	 */
	public void getFrameRect(int[] rect, int frame, int x, int y) {
		int count;
		if ((flags & 0x100000) != 0) {
			count = frameModuleCountShort[frame] & 0xFFFF;
		} else {
			count = frameModuleCount[frame] & 0xFF;
		}
		rect[0] = rect[1] = Integer.MAX_VALUE;
		rect[2] = rect[3] = Integer.MIN_VALUE;
		for (int i = 0; i < count; i++) {
			int entry = frameModuleStart[frame] + i;
			int width = moduleWidths[frameModuleIds[entry]];
			int height = moduleHeights[frameModuleIds[entry]];
			if ((frameModuleFlags[entry] & 4) != 0) {
				int swap = width;
				width = height;
				height = swap;
			}
			rect[0] = Math.min(rect[0], x + frameModuleX[entry]);
			rect[1] = Math.min(rect[1], y + frameModuleY[entry]);
			rect[2] = Math.max(rect[2], x + frameModuleX[entry] + width);
			rect[3] = Math.max(rect[3], y + frameModuleY[entry] + height);
		}
		if (count == 0) {
			rect[0] = rect[2] = x;
			rect[1] = rect[3] = y;
		}
	}

	/**
	 * Returns the module of the frame's i-th entry.
	 */
	public int getFrameModuleId(int frame, int i) {
		return frameModuleIds[frameModuleStart[frame] + i];
	}

	/**
	 * Returns the X position of a frame-module entry.
	 */
	public int getFrameModuleX(int entry) {
		return frameModuleX[entry];
	}

	/**
	 * Returns the Y position of a frame-module entry.
	 */
	public int getFrameModuleY(int entry) {
		return frameModuleY[entry];
	}

	public int getModuleWidth(int module) {
		return moduleWidths[module];
	}

	public int getModuleHeight(int module) {
		return moduleHeights[module];
	}

	public int getModuleType(int module) {
		return moduleTypes[module];
	}

	public int getCurrentPalette() {
		return currentPalette;
	}

	public int getAnimFrameCount(int anim) {
		return animFrameCounts[anim];
	}

	/**
	 * Returns the frame ID of the animation's i-th entry.
	 */
	public int getAnimFrame(int anim, int i) {
		return animFrames[animFrameStart[anim] + i];
	}

	public int getAnimFrameTime(int anim, int i) {
		return animFrameTimes[animFrameStart[anim] + i];
	}

	/**
	 * Returns the X offset of an anim-frame entry.
	 */
	public int getAnimFrameOffsetX(int entry) {
		return animFrameOffsetX[entry];
	}

	/**
	 * Returns the Y offset of an anim-frame entry.
	 */
	public int getAnimFrameOffsetY(int entry) {
		return animFrameOffsetY[entry];
	}

	public int getAnimFrameFlags(int anim, int i) {
		return animFrameFlags[animFrameStart[anim] + i];
	}

}
