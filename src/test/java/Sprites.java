/*
 * Test support: makes MicroEmulator's device current so that Images can be made in a plain JVM,
 * and builds small sprites in code.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

final class Sprites {

	static {
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();
			private final InputMethod input = new J2SEInputMethod();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Sprites.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
	}

	private Sprites() {
	}

	/**
	 * A sprite with two 16-colour palettes, colour i of palette p being 0xFF000000 | p << 16 | i
	 * and colour 0 transparent. Modules are width, height pairs in sizes; each frame lists module,
	 * x, y and flags per entry. Animation 0 plays every frame in order.
	 */
	static GameSprite sprite(int format, int[] sizes, byte[][] data, int[][] frames) {
		GameSprite s = new GameSprite();
		s.paletteCount = 2;
		s.paletteColors = new int[1][2][16];
		for (int i = 1; i < 16; i++) {
			s.paletteColors[0][0][i] = 0xFF000000 | i;
			s.paletteColors[0][1][i] = 0xFF010000 | i;
		}
		s.dataFormat = format;
		s.moduleData = data;
		s.moduleWidths = new int[sizes.length / 2];
		s.moduleHeights = new int[sizes.length / 2];
		s.moduleTypes = new byte[sizes.length / 2];
		for (int m = 0; m < sizes.length / 2; m++) {
			s.moduleWidths[m] = sizes[m * 2];
			s.moduleHeights[m] = sizes[m * 2 + 1];
		}
		int entries = 0;
		for (int f = 0; f < frames.length; f++) {
			entries += frames[f].length / 4;
		}
		s.frameModuleCount = new byte[frames.length];
		s.frameModuleStart = new int[frames.length];
		s.frameModuleIds = new int[entries];
		s.frameModuleX = new int[entries];
		s.frameModuleY = new int[entries];
		s.frameModuleFlags = new byte[entries];
		s.animFrames = new int[frames.length];
		s.animFrameTimes = new int[frames.length];
		s.animFrameOffsetX = new int[frames.length];
		s.animFrameOffsetY = new int[frames.length];
		s.animFrameFlags = new int[frames.length];
		int e = 0;
		for (int f = 0; f < frames.length; f++) {
			s.frameModuleCount[f] = (byte) (frames[f].length / 4);
			s.frameModuleStart[f] = e;
			s.animFrames[f] = f;
			for (int i = 0; i < frames[f].length; i += 4, e++) {
				s.frameModuleIds[e] = frames[f][i];
				s.frameModuleX[e] = frames[f][i + 1];
				s.frameModuleY[e] = frames[f][i + 2];
				s.frameModuleFlags[e] = (byte) frames[f][i + 3];
			}
		}
		s.animFrameCounts = new int[] {frames.length};
		s.animFrameStart = new int[] {0};
		return s;
	}

	/**
	 * One frame of one 2 by 2 module with colour indexes 1 2 / 3 4, its top-left at the anchor.
	 */
	static GameSprite square() {
		return sprite(22018, new int[] {2, 2}, new byte[][] {{1, 2, 3, 4}},
				new int[][] {{0, 0, 0, 0}});
	}

	/**
	 * A 240 by 320 white screen that Renderer.graphics draws on.
	 */
	static Image screen() {
		Image screen = Image.createImage(240, 320);
		Renderer.graphics = screen.getGraphics();
		return screen;
	}

	/**
	 * The screen's w by h block at (x, y), a character a pixel, rows ended by '/': the colour
	 * index in hex, '.' for white, '?' for anything else.
	 */
	static String read(Image screen, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, x, y, w, h);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i] & 0xFFFFFF;
			text.append(p == 0xFFFFFF ? '.' : p < 16 ? Character.forDigit(p, 16) : '?');
			if (i % w == w - 1) {
				text.append('/');
			}
		}
		return text.toString();
	}

}
