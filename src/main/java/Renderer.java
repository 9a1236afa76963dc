/*
 * 12-bit fixed point helpers and the screen output of the game's drawing code.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers only; 4096 is 1.0 in fixed point.
 */
public final class Renderer {

	/**
	 * Graphics every draw goes to; the canvas's paint sets it before drawing.
	 */
	public static Graphics graphics;

	private Renderer() {
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static int toFixed(int value) {
		return value << 12;
	}

	/**
	 * Returns the integer part, rounded down.
	 */
	public static int fromFixed(int value) {
		return value >> 12;
	}

	/**
	 * Divides fixed a by fixed b; for example 64.0 / 32.0 gives 2.0.
	 */
	public static int fixedDiv(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	/**
	 * Draws the block of rgb starting at offset 0 onto g.
	 */
	public static void drawRgb(Graphics g, int[] rgb, int scanlength, int x,
			int y, int width, int height, boolean processAlpha) {
		g.drawRGB(rgb, 0, scanlength, x, y, width, height, processAlpha);
	}

}
