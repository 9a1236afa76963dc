/*
 * Example MIDlet: builds one small sprite in code, prepares it through SpriteCache and draws it on
 * its canvas scaled, flipped, recoloured, stretched and in trapezoid bands.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Registers the sprite as sprite 0 and texture sprite 0, then shows a canvas that draws it.
 */
public class SpriteCacheExample extends MIDlet {

	protected void startApp() {
		GameSprite sprite = new GameSprite();
		sprite.paletteCount = 2;
		sprite.paletteColors = new int[][][] {{
				{0, 0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF00C000, 0xFF00FFFF, 0xFFFFFFFF},
				{0, 0xFF0000FF, 0xFF8000FF, 0xFFFF00FF, 0xFF0080FF, 0xFF80FF80, 0xFF808080}}};
		// Three 8 by 8 modules, one byte a colour index: diagonal bands, a checker with
		// transparent holes, and a triangle that shows the way a transform turns it.
		sprite.dataFormat = 22018;
		sprite.moduleWidths = new int[] {8, 8, 8};
		sprite.moduleHeights = new int[] {8, 8, 8};
		sprite.moduleTypes = new byte[3];
		sprite.moduleData = new byte[3][64];
		for (int i = 0; i < 64; i++) {
			sprite.moduleData[0][i] = (byte) (1 + (i / 8 + i % 8) / 4);
			sprite.moduleData[1][i] = (byte) ((i / 8 + i % 8) % 2 * 5);
			sprite.moduleData[2][i] = (byte) (i % 8 <= i / 8 ? 6 : 0);
		}
		// Frame 0: the four modules around the anchor, the last one turned (transform 4);
		// frame 1: bands and a mirrored triangle (transform 1) right of the anchor.
		sprite.frameModuleCount = new byte[] {4, 2};
		sprite.frameModuleStart = new int[] {0, 4};
		sprite.frameModuleIds = new int[] {0, 1, 2, 2, 0, 2};
		sprite.frameModuleX = new int[] {-8, 0, -8, 0, 0, 8};
		sprite.frameModuleY = new int[] {-8, -8, 0, 0, 0, 0};
		sprite.frameModuleFlags = new byte[] {0, 0, 0, 4, 0, 1};
		// Animation 0 plays frames 0 and 1.
		sprite.animFrameCounts = new int[] {2};
		sprite.animFrameStart = new int[] {0};
		sprite.animFrames = new int[] {0, 1};
		sprite.animFrameTimes = new int[] {1, 1};
		sprite.animFrameOffsetX = new int[2];
		sprite.animFrameOffsetY = new int[2];
		sprite.animFrameFlags = new int[2];
		ResourceManager.sprites[0] = sprite;
		ResourceManager.textureSprites[0] = sprite;
		SpriteCache.init();
		SpriteCache.prepareFrame(0, 0);
		SpriteCache.prepareTextureFrame(0, 0);
		SpriteCache.prepareAllFrames(0);
		Canvas canvas = new Canvas() {

			protected void paint(Graphics g) {
				Renderer.graphics = g;
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				SpriteCache.drawSprite(0, 0, 8192, 40, 40, 0);
				SpriteCache.drawSprite(0, 0, 8192, 100, 40, 1);
				SpriteCache.setPaletteIndex(1);
				SpriteCache.drawSprite(0, 0, 8192, 160, 40, 0);
				SpriteCache.resetPaletteIndex();
				SpriteCache.drawSprite(0, 0, 4096, 210, 40, 3);
				SpriteCache.drawFrame(0, 1, 96, 48, 20, 90, 0);
				SpriteCache.drawStretchedX(0, 0, 160, 220, 20, 60, 0, 100, 0);
				SpriteCache.drawStretchedY(0, 1, 130, 230, 160, 140, 300, 200, 0);
			}
		};
		// Full screen, the canvas is the whole 240 by 320 display.
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

}
