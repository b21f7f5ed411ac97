/*
 * Draws animated frames cut from one or more sprite-sheet images, for several independent
 * instances. The constructor splits each image into a grid of equal frames and numbers those
 * frames continuously across all images. It also allocates per-instance animation state, so one
 * Sprite can animate many objects. setFrames must supply the sequence table before setSequence
 * picks a non-negative sequence for an instance. draw then advances that instance's frame by
 * elapsed time, maps the global frame number to an image cell, and draws it around the anchor,
 * optionally mirrored.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
	private Image images[];
	private int frameWidths[];
	private int frameHeights[];
	/**
	 * Frames per row in each image.
	 */
	private byte columns[];
	private byte frameEnds[];
	private byte sequences[][] = null;
	private int offsetX[];
	private int offsetY[];
	private int currentSequence[];
	private int sequenceLength[];
	/**
	 * Position in the current sequence, counted without the two header bytes.
	 */
	private int frameIndex[];
	/**
	 * Duration of one full pass through the sequence, in ms.
	 */
	private int frameDelay[];
	private int repeatCount[];
	private byte imageIndex[];
	private long lastFrameTime[];
	private int loopsPlayed[];
	int instanceCount;

	Sprite(String resourceNames[], int widths[], int heights[], int instances)
	{
		// There must be one frame width and one frame height per image.
		if (resourceNames.length != widths.length || resourceNames.length != heights.length)
			throw new IllegalArgumentException("D:\\bogorscastle\\repos-bogorscastle\\src\\Sprite.java(54) : Sprite definition error: number of frame widths and heights must equal the number of images");
		frameWidths = widths;
		frameHeights = heights;
		images = new Image[widths.length];
		columns = new byte[resourceNames.length];
		frameEnds = new byte[resourceNames.length];
		int i = 0;
		for (int j = 0; j < resourceNames.length; j++)
		{
			Image image;
			images[j] = image = BogorsCastle.loadImage(new StringBuffer().append("/").append(resourceNames[j]).toString());
			if (image.getWidth() < 1 || image.getHeight() < 1)
				throw new IllegalArgumentException(new StringBuffer().append("D:\\bogorscastle\\repos-bogorscastle\\src\\Sprite.java(88) : Image width of image ").append(resourceNames[j]).append(" has zero dimension").toString());
			if (image.getWidth() % frameWidths[j] != 0)
				throw new IllegalArgumentException(new StringBuffer().append("D:\\bogorscastle\\repos-bogorscastle\\src\\Sprite.java(93) : Image width of image ").append(resourceNames[j]).append("(").append(image.getWidth()).append(",").append(frameWidths[j]).append(") not a multiple of frame width").toString());
			if (image.getHeight() % frameHeights[j] != 0)
				throw new IllegalArgumentException(new StringBuffer().append("D:\\bogorscastle\\repos-bogorscastle\\src\\Sprite.java(99) : Image height of image ").append(resourceNames[j]).append("(").append(image.getHeight()).append(",").append(frameHeights[j]).append(") not a multiple of frame height").toString());
			columns[j] = (byte)(image.getWidth() / frameWidths[j]);
			// Frames per image are columns times rows; e.g. a 64×32 image of 16×16 frames holds
			// 4*32/16 = 8 frames, numbered 0–7 if it is the first image.
			i += image.getWidth() / frameWidths[j] * image.getHeight() / frameHeights[j];
			// index of the last frame held by this image, counted over all images
			frameEnds[j] = (byte)(i - 1);
		}

		instanceCount = instances;
		currentSequence = new int[instanceCount];
		sequenceLength = new int[instanceCount];
		frameIndex = new int[instanceCount];
		frameDelay = new int[instanceCount];
		repeatCount = new int[instanceCount];
		imageIndex = new byte[instanceCount];
		offsetX = new int[instanceCount];
		offsetY = new int[instanceCount];
		lastFrameTime = new long[instanceCount];
		loopsPlayed = new int[instanceCount];
		for (int k = 0; k < instanceCount; k++)
		{
			// -1 means no sequence, so draw returns at once until setSequence is called.
			currentSequence[k] = -1;
			sequenceLength[k] = 0;
			frameIndex[k] = -1;
			frameDelay[k] = 0;
			repeatCount[k] = 0;
			imageIndex[k] = 0;
			lastFrameTime[k] = 0L;
			loopsPlayed[k] = 0;
			offsetX[k] = frameWidths[imageIndex[k]] / 2;
			offsetY[k] = frameHeights[imageIndex[k]];
		}

		sequences = null;
	}

	// each sequence: delay in 100 ms units, repeat count (0 = endless), then frame numbers
	public final void setFrames(byte frames[][])
	{
		sequences = frames;
	}

	public final int getSequence(int instance)
	{
		return currentSequence[instance];
	}

	public final int getFrameIndex(int instance)
	{
		return frameIndex[instance];
	}

	public final boolean isFinished(int instance)
	{
		return repeatCount[instance] != 0 && loopsPlayed[instance] >= repeatCount[instance];
	}

	public final void setSequence(int sequence, int instance)
	{
		// Selecting the running sequence again does not restart it.
		if (currentSequence[instance] == sequence)
			return;
		currentSequence[instance] = sequence;
		// A negative sequence stops drawing; the timing fields keep their old values.
		if (currentSequence[instance] >= 0)
		{
			frameDelay[instance] = sequences[currentSequence[instance]][0] * 100;
			repeatCount[instance] = sequences[currentSequence[instance]][1];
			sequenceLength[instance] = sequences[currentSequence[instance]].length - 2;
		}
		// A zero time makes the next draw start the clock at frame 0.
		lastFrameTime[instance] = 0L;
		loopsPlayed[instance] = 0;
		frameIndex[instance] = 0;
	}

	public final void draw(Graphics graphics, int x, int y, int cameraX, int cameraY, boolean flip, int instance)
	{
		int spriteLeft = x - cameraX;
		int spriteTop = y - cameraY;

		if (currentSequence[instance] == -1)
			return;
		long time = System.currentTimeMillis();
		// Frames advance only while repeats remain and the delay is positive; a zero delay holds
		// frame 0.
		if ((repeatCount[instance] == 0 || loopsPlayed[instance] < repeatCount[instance]) && frameDelay[instance] > 0) {
			if (lastFrameTime[instance] == 0L) {
				lastFrameTime[instance] = time;
				frameIndex[instance] = 0;
			} else if (((int)(time - lastFrameTime[instance])) > frameDelay[instance] / sequenceLength[instance]) {
				frameIndex[instance]++;
				if (frameIndex[instance] >= sequenceLength[instance]) {
					loopsPlayed[instance]++;
					// After the last repeat, the index stays on the final frame.
					if (repeatCount[instance] == 0 || loopsPlayed[instance] < repeatCount[instance])
						frameIndex[instance] = 0;
					else
						frameIndex[instance]--;
				}
				lastFrameTime[instance] = time;
			}
		}

		// The +2 skips the delay and repeat bytes.
		int frameId = sequences[currentSequence[instance]][frameIndex[instance] + 2];

		// find the image holding the frame and make the frame number local to it
		imageIndex[instance] = 0;
		// E.g. with frameEnds {7, 11} and frame 9: 9 exceeds 7, so image 1 holds it, and 9 - (7 +
		// 1) = 1 is its local number.
		for (int i = 0; i < frameEnds.length; i++) {
			if (frameId > frameEnds[i]) {
				imageIndex[instance]++;
			} else {
				if (imageIndex[instance] >= 1) {
					frameId -= frameEnds[i - 1] + 1;
				}
				break;
			}
		}

		offsetX[instance] = frameWidths[imageIndex[instance]] / 2;
		// The anchor (x, y) lies at the frame's horizontal centre, 6 px above its bottom edge.
		offsetY[instance] = frameHeights[imageIndex[instance]] - 6;

		// Flipping mirrors the whole image, so the column is counted from the right; with 4
		// columns, local frame 1 uses column 1, or column 2 when flipped.
		int frameX = flip ? (columns[imageIndex[instance]] - 1 - frameId % columns[imageIndex[instance]]) * frameWidths[imageIndex[instance]] : frameId % columns[imageIndex[instance]] * frameWidths[imageIndex[instance]];
		int frameY = frameId / columns[imageIndex[instance]] * frameHeights[imageIndex[instance]];

		// Clipping to one frame cell hides the rest of the sheet.
		graphics.setClip(spriteLeft - offsetX[instance], spriteTop - offsetY[instance], frameWidths[imageIndex[instance]], frameHeights[imageIndex[instance]]);
		
		if (spriteTop - offsetY[instance] < 0) {
			graphics.clipRect(0, 0, 176, 208);
		}
		
		// Drawing never reaches below row 191.
		graphics.clipRect(0, 0, 176, 191);
		
		// The image is shifted by the cell position so the chosen cell falls inside the clip.
		DirectUtils.getDirectGraphics(graphics).drawImage(images[imageIndex[instance]], spriteLeft - offsetX[instance] - frameX, spriteTop - offsetY[instance] - frameY, 0, flip ? DirectGraphics.FLIP_HORIZONTAL : 0);

	}
}
