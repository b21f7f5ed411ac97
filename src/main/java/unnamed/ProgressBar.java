/*
 * Draws a bordered bar that shows a percentage. draw paints the border and then the fill, while
 * drawFill repaints the fill only when percent changed since the last fill.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressBar {
	
	public ProgressBar(String label, int x, int y, int width, int height, int direction, int fillColor, int emptyColor, int borderColor)
	{
		this.label = label;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		percent = 0;
		lastPercent = -1;
		this.direction = direction;
		this.fillColor = fillColor;
		this.emptyColor = emptyColor;
		this.borderColor = borderColor;
	}

	/**
	 * Clamped to 0..100.
	 */
	final void setPercent(int percent)
	{
		this.percent = percent;
		if (this.percent < 0)
			this.percent = 0;
		if (this.percent > 100)
			this.percent = 100;
	}

	final void drawFill(Graphics graphics)
	{
		if (lastPercent == percent)
			return;
		lastPercent = percent;
		// filled width in pixels, rounded
		int filled = (width - 2) * percent;
		// Inner width times percent, divided by 100 with rounding; e.g. an inner width of 50 at 33
		// percent gives 1650, then (16500 + 500)/1000 = 17 px.
		filled = (filled * 10 + 500) / 1000;
		// Direction 0 fills from the left; any other value fills from the right.
		if (direction == 0) {
			graphics.setColor(fillColor);
			graphics.fillRect(x + 1, y + 1, filled, height - 2);
			graphics.setColor(emptyColor);
			graphics.fillRect(x + 1 + filled, y + 1, width - filled - 2, height - 2);
		} else {
			int empty = width - 2 - filled;
			graphics.setColor(fillColor);
			graphics.fillRect(x + 1 + empty, y + 1, width - empty - 2, height - 2);
			graphics.setColor(emptyColor);
			graphics.fillRect(x + 1, y + 1, empty, height - 2);
		}
	}
	
	final void draw(Graphics graphics)
	{
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);
		// Resetting lastPercent forces the fill to be redrawn after the border.
		lastPercent = -1;
		drawFill(graphics);
	}

	int x;
	int y;
	int width;
	int height;
	int percent;
	int lastPercent;
	String label;
	int direction;
	int fillColor;
	int emptyColor;
	int borderColor;

}
