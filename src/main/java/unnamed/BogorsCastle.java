/*
 * Acts as the game's MIDlet entry point and holds the global game state in static fields. It
 * indexes a packed archive, "stream.dat", and decodes entries into byte arrays of one to three
 * dimensions. It also plays sounds and music, draws digit text and speech bubbles, and loads and
 * draws a layered tile grid interleaved with sprites. The static initializer must run first: it
 * creates the tables, audio arrays and alphabet image. loadResources must precede any loadResource
 * call, because it fills resourceOffsets and mainClass. loadLevel must precede drawTiles, because
 * it fills the grid, sprite and bound fields that drawTiles reads.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

//D:\bogorscastle\repos-bogorscastle\src\BogorsCastle.java
public class BogorsCastle extends MIDlet
{
  /**
   * Set by the constructor so static code can reach the running MIDlet.
   */
  public static BogorsCastle instance = null;
  public static Display display;
  /**
   * Filled by loadLevel from the level dimensions and the axis step vectors.
   */
  public static int levelWidthPx = 0;
  public static int levelHeightPx = 0;
  public static StateMachine stateMachine;
  public static Random random;
	public static boolean soundEnabled = true;
  /**
   * -1 means no sound; ids 0 to 5 index sounds, and ids 6 to 8 index musicPlayers at id minus 6.
   */
  public static int currentSound = -1;
  public static long messageExpiry;
  public static byte level;
  public static int sessionCount;
  public static byte lives;
  public static int score;
  public static int health;
  public static int maxHealth;
  public static int attack;
  public static int defense;
  public static boolean hasShield;
  public static int scoreBonus;
  public static int coins;
  public static int keys;
  public static int enemyKills;
  public static boolean hasSword;
  public static boolean musicMuted;
  public static int frameTicks;
  public static String playerName = null;
  /**
   * Maps an archive entry name to the byte offset of its dimension header inside stream.dat;
   * filled by loadResources.
   */
  public static Hashtable resourceOffsets;
  /**
   * Used both to reopen stream.dat and to open the MIDI resources.
   */
  public static Class mainClass;
  public static int levelCount;
  private static Player musicPlayers[];
  private static Sound sounds[];
  /**
   * Glyph strip for drawText; each glyph is shown by clipping to one cell and shifting this image.
   */
  public static Image alphabetImage = null;
  /**
   * These three message fields are written by showMessage and read by drawMessage.
   */
  protected String messageText;
  protected int messageCenterX;
  protected long messageDeadline;

  /**
   * Per-glyph horizontal offset into alphabetImage, loaded from the "abc_posx" entry; drawText
   * indexes it by digit value, and by 10 for any other character.
   */
  static byte[] charWidths;

  public BogorsCastle()
  {
    messageText = null;
    messageCenterX = 0;
    messageDeadline = 0L;
    BogorsCastle.instance = this;
    BogorsCastle.display = Display.getDisplay(this);
  }

	/**
	 * The platform calls this on start and on every resume, and each call builds a new
	 * IntroScreen.
	 */
	protected final void startApp()
	{
    (new IntroScreen()).startGame();
  }

	protected final void pauseApp()
	{
  }

	protected final void destroyApp(boolean unconditional)
	{
    // The display is cleared before notifyDestroyed tells the platform the MIDlet is finished.
    BogorsCastle.display.setCurrent(null);
    notifyDestroyed();
  }

	public static final void tick()
	{
  }

	/**
	 * Scans stream.dat once from start to end and records where each entry begins, then builds the
	 * audio objects from archive and jar resources.
	 */
	public static final void loadResources()
	{
		try
		{
			mainClass = Class.forName("unnamed.BogorsCastle");
      InputStream stream = mainClass.getResourceAsStream("stream.dat");
      // Counts every byte consumed, including each name's zero terminator, so it stays equal to
      // the stream's absolute offset.
      int position = 0;

      // each entry: zero-terminated name, dimension header, then the raw bytes
			while (true)
			{
			  String name = "";

        do
        {
          int input = stream.read();
          position++;

        	// End of stream between entries ends the scan, but end of stream inside a name means
        	// the archive is truncated.
        	if (input == -1)
          {
            if (name.length() > 0)
            {
              throw new RuntimeException();
            }
            break;
          }

          char character = (char)(input & 0xff);

          if (character == 0)
          {
            break;
          }

          name = (new StringBuffer()).append(name).append(character).toString();
        } while (true);

				// An empty name, from end of stream or a leading zero byte, stops the scan.
				if (name.length() == 0)
        {
					stream.close();
          break;
        }

				int sizes[] = readShortArray(stream);
				int length = 1;

				for (int i = 0; i < sizes.length; i++)
        {
          length *= sizes[i];
        }
        
				// The header is one 16-bit count plus one 16-bit size per dimension; two
				// dimensions give 6 bytes.
				int headerLength = (sizes.length + 1) * 2;
        
				position += headerLength;
        
				// The stored offset points at the header, not at the data, so readResource can
				// parse the dimensions again. For example, an entry "level" at the start with
				// sizes [1] leaves position at 6 after its name, so 6 is stored, and the next
				// entry starts at 11.
				resourceOffsets.put(name, new Integer(position - headerLength));
				position += length;
				stream.skip(length);
      }
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException();
    }
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException();
    }
    catch (Exception exception)
    {
      // Any other failure is printed, and scanning stops with the offsets recorded so far.
      System.out.println("Exception");
      exception.printStackTrace();
    }

    try
    {
      // Short sounds 0 to 5 come from archive entries "0.wav" through "5.wav".
      for (int i = 0; i < 6; i++)
      {
        String resName = (new StringBuffer()).append(i).append(".wav").toString();
        BogorsCastle.sounds[i] = new Sound(
          (byte[])loadResource(resName), 5);
      }

      // Music ids 6 to 8 are separate jar files "/mm_s_6.mid" through "/mm_s_8.mid", stored at id
      // minus 6 to match playSound's numbering.
      for (int i = 6; i < 9; i++)
      {
        String resName = (new StringBuffer()).append("/mm_s_").append(i)
          .append(".mid").toString();
        InputStream stream = mainClass.getResourceAsStream(resName);
        BogorsCastle.musicPlayers[i - 6] = Manager.createPlayer(stream,
          "audio/midi");
        BogorsCastle.musicPlayers[i - 6].stop();
      }
    }
    catch (Exception e)
    {
    }
    
    // The level count is the first byte of the "level" entry.
    levelCount = ((byte[])loadResource("level"))[0];
    charWidths = (byte[])loadResource("abc_posx");
	}

	/**
	 * Left-pads with zeros to four digits: 7 gives "0007" and 42 gives "0042". Numbers of 1000 or
	 * more are returned unpadded, so 12345 stays "12345".
	 */
	static final String formatNumber(int number)
	{
		String zeroPrefix = "";

		if (number < 10)
    {
			zeroPrefix = "000";
    }
		else if (number < 100)
    {
			zeroPrefix = "00";
    }
		else if (number < 1000)
    {
			zeroPrefix = "0";
    }
    
		return (new StringBuffer()).append(zeroPrefix).append(String
      .valueOf(number)).toString();
  }

	/**
	 * Draws text in fixed 6 by 5 cells, moving right 6 pixels per character; a newline moves down
	 * 6 pixels and back to x.
	 */
	public static final void drawText(String text, Graphics g, int x,
		int y)
	{
		int charWidth = 6;
		int charHeight = 5;
		int cursorX = x;
		int cursorY = y;

		for (int index = 0; index < text.length(); index++)
		{
			if (text.charAt(index) != '\n')
      {
				int code = text.charAt(index);
				char c = '\n';
        
				// Characters '0' to '9' map to glyphs 0 to 9, and every other character keeps
				// glyph index 10.
				if (code < 48)
        {
					c = '\n';
        }
				else if (code <= 57)
        {
					c = (char)(code - 48);
        }
				int clipX = cursorX;
				int clipY = cursorY;
				int clipWidth = charWidth;
				int clipHeight = charHeight;
        
				// A cell that starts above or left of the screen is clipped to its visible part;
				// for example, cursorY of -2 gives a clip 3 pixels high starting at 0.
				if (clipY < 0)
				{
					clipHeight = charHeight + clipY;
					clipY = 0;
				}
        
				if (clipX < 0)
				{
					clipWidth = charWidth + cursorX;
					clipX = 0;
				}
        
				if (clipWidth > 0 && clipHeight > 0)
        {
					g.setClip(clipX, clipY, clipWidth, clipHeight);
          g.drawImage(alphabetImage, cursorX - charWidths[c], clipY, Graphics.TOP | Graphics.LEFT);
        }
        cursorX += charWidth;
			}
      else
      {
        cursorY += 6;
        cursorX = x;
      }
    }
    
    // Restores the full 176 by 208 clip so later drawing is not confined to the last glyph cell.
    g.setClip(0, 0, 176, 208);
	}

	/**
	 * Reopens stream.dat on each call and skips to the recorded header, so entries can be read in
	 * any order. A name not indexed by loadResources yields a null lookup, and unboxing it throws
	 * NullPointerException.
	 */
	public static final Object loadResource(String resourceName)
	{
		try
		{
			InputStream stream = mainClass.getResourceAsStream("stream.dat");
      int skip = ((Integer)resourceOffsets.get(resourceName)).intValue();
      stream.skip(skip);
      Object resource = readResource(stream);
      stream.close();
      return resource;
    }
    catch (IOException e)
    {
      throw new RuntimeException();
    }
  }

	/**
	 * Reads a big-endian 16-bit count followed by that many big-endian 16-bit values; bytes 00 02
	 * 00 03 00 04 give [3, 4].
	 */
	private static int[] readShortArray(InputStream stream)
	{
		try
		{
			int length = stream.read() * 256 + stream.read();
			int[] results = new int[length];

			for (int i = 0; i < length; i++)
      {
				results[i] = stream.read() * 256 + stream.read();
      }
      return results;
    }
    catch (Throwable x)
    {
		    throw rethrowUnchecked(x);
    }
	}

	/**
	 * Reads exactly the last dimension's byte count. It loops because a single read may return
	 * fewer bytes than asked, and it throws if the stream ends first.
	 */
	private static byte[] readBytes(int[] sizes, InputStream stream)
	{
		try
		{
			int length = sizes[sizes.length - 1];
			byte[] results = new byte[length];
      
			int read;
			for (int loop = 0; loop < length; loop += read)
      {
        read = stream.read(results, loop, length - loop);
        if (read == -1)
        {
          throw new RuntimeException(
            (new StringBuffer()).append(
            "D:\\bogorscastle\\repos-bogorscastle\\src\\BogorsCastle.java(501) : Read past stream end, position:").append(
            loop).toString());
        }
      }
			return results;
    }
    catch (Throwable x)
    {
		    throw rethrowUnchecked(x);
    }
  }

	/**
	 * Reads sizes[length-2] rows, each holding the last dimension's byte count.
	 */
	private static byte[][] readByteRows(int[] sizes, InputStream stream)
	{
		int length = sizes[sizes.length - 2];
		byte[][] results = new byte[length][];

		for (int i = 0; i < length; i++)
    {
			results[i] = readBytes(sizes, stream);
    }
    
		return results;
  }

	/**
	 * Reads sizes[length-3] planes of rows, so a three-dimensional entry occupies the product of
	 * its three sizes in bytes.
	 */
	private static byte[][][] readByteCube(int[] sizes, InputStream stream)
	{
		int length = sizes[sizes.length - 3];
		byte[][][] results = new byte[length][][];

		for (int i = 0; i < length; i++)
    {
			results[i] = readByteRows(sizes, stream);
    }
    
		return results;
  }

	/**
	 * The number of dimensions in the header picks the array depth; a header with any other count
	 * returns null.
	 */
	public static final Object readResource(InputStream stream)
	{
		Object results = null;
		int[] sizes = readShortArray(stream);

		if (sizes.length == 1)
    {
			results = readBytes(sizes, stream);
    }
		if (sizes.length == 2)
    {
			results = readByteRows(sizes, stream);
    }
		if (sizes.length == 3)
    {
			results = readByteCube(sizes, stream);
    }
    
		return results;
  }

	/**
	 * Plays one sound at a time. A different id first stops whatever is current, and an id of -1
	 * only stops it. The method is synchronized on the class, so concurrent callers cannot
	 * interleave the stop, the start and the update of currentSound.
	 */
	public static final synchronized void playSound(int soundId, int loops)
	{
		if (soundEnabled)
		{
			if (soundId != BogorsCastle.currentSound
        && BogorsCastle.currentSound != -1)
			{
				try
				{
					if (BogorsCastle.currentSound < 6)
          {
						sounds[BogorsCastle.currentSound].stop();
          }
					else
          {
						musicPlayers[BogorsCastle.currentSound - 6].stop();
          }
				}
				catch (Exception e)
        {
        }
			}
      
			if (soundId != -1)
			{
				// A short sound is restarted unless it is already the current id and its state
				// equals 400.
				if (soundId < 6)
				{
					if (sounds[soundId].getState() != 400
            || soundId != BogorsCastle.currentSound)
          {
						try
						{
							sounds[soundId].play(loops);
						}
						catch (Exception e)
            {
            }
					}
				}
        else if (musicPlayers[soundId - 6].getState() != Player.STARTED
          || soundId != BogorsCastle.currentSound)
				{
					try
					{
						// The loop count has to be set before start; under MMAPI, -1 loops
						// indefinitely.
						musicPlayers[soundId - 6].setLoopCount(loops);
						musicPlayers[soundId - 6].start();
					}
					catch (Exception e)
          {
          }
				}
			}
      
			// Recorded even if playback threw, so the next call with another id will try to stop
			// it.
			BogorsCastle.currentSound = soundId;
		}
  }

	static final Image loadImage(String path)
	{
		// Makes the name an absolute jar path, so "tiles.png" becomes "/tiles.png".
		if (!path.startsWith("/"))
    {
			path = (new StringBuffer()).append("/").append(path).toString();
    }
		Image image = null;
		try
		{
			image = Image.createImage(path);
		}
		catch (IOException e)
		{
			throw new RuntimeException();
		}
    
		return image;
	}

	public final void showMessage(String message, int centerX, long ticks)
	{
		messageCenterX = centerX;
		// ticks is in milliseconds, measured against the wall clock.
		messageDeadline = System.currentTimeMillis() + ticks;
		messageText = message;
	}

	public final void drawMessage(Graphics g)
	{
		if (System.currentTimeMillis() < messageDeadline && messageText != null)
    {
			drawBubble(g, messageText, messageCenterX);
    }
  }

	/**
	 * Makes two passes over the message. The first measures up to 10 newline-separated lines to
	 * find the widest. The second draws every line inside a rounded box at the top of the screen.
	 */
	protected final void drawBubble(Graphics g, String message, int centerX)
	{
		int paddingX = 3;
		int paddingY = 3;
		Font font = g.getFont();
		int lineCount = 0;
		int maxWidth = 0;
		int position = 0;
		int linePosition = 0;

		for (int lines = 10; position != -1
      && lineCount < lines; lineCount++)
		{
			int lineWidth = 0;
			position = message.indexOf('\n', linePosition);

			if (position == -1)
      {
				lineWidth = font.substringWidth(message, linePosition,
					message.length() - linePosition);
      }
			else
      {
				lineWidth = font.substringWidth(message, linePosition,
					position - linePosition);
      }
      
			if (lineWidth > maxWidth)
      {
				maxWidth = lineWidth;
      }
			// Moves past the newline; after the last line, position is -1, so this becomes 0, but
			// the loop condition has already ended.
			linePosition = position;
			linePosition++;
		}

		int bubbleHeight = lineCount * font.getHeight() + paddingY * 2;
		int bubbleWidth = maxWidth + paddingX * 2;
		// Centers the box on centerX, then keeps it on screen: a width of 50 at centerX 170 gives
		// 145, and because its right edge reaches 195, it moves to 125.
		int bubbleX = centerX - bubbleWidth / 2;

		if (bubbleX + bubbleWidth >= 176)
    {
			bubbleX = 175 - bubbleWidth;
    }
		if (bubbleX < 0)
    {
			bubbleX = 0;
    }
		int bubbleY = 0;

		g.setClip(0, 0, 176, 208);
		g.setColor(208, 226, 250);
		g.fillRoundRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 2, 2);
		g.setColor(0, 0, 0);
		g.drawRoundRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 2, 2);

		position = 0;
		linePosition = 0;
		int yOffset = 0;

		while (position != -1)
		{
			position = message.indexOf('\n', linePosition);

			if (position == -1)
      {
				g.drawString(message.substring(linePosition), bubbleX
					+ paddingX, yOffset + bubbleY + paddingY + 2, Graphics.TOP | Graphics.LEFT);
      }
			else
      {
				g.drawString(message.substring(linePosition, position),
					bubbleX + paddingX, yOffset + bubbleY + paddingY + 2, Graphics.TOP | Graphics.LEFT);
      }
      
			linePosition = position;
			linePosition++;
			yOffset += font.getHeight();
		}
	}

	Image tileImages[];

	/**
	 * Indexed as [layer][row][column]; each byte packs face flags and a tile type.
	 */
	byte levelData[][][];

	/**
	 * Cells as (column, row) pairs in drawing order; drawTiles walks ranges of this list.
	 */
	byte renderOrder[][];

	/**
	 * Holds the column count, the row count and the layer count.
	 */
	byte levelDimensions[];

	/**
	 * Each row gives an atlas index, a source x and y in 2-pixel units, a width, a height, and an
	 * anchor x and y.
	 */
	byte spriteTable[][];

	/**
	 * For each tile type, gives three sprite ids, one per face flag; a negative id draws nothing.
	 */
	byte tileIndexes[][];

	int tileCount;

	/**
	 * Holds screen coordinates of grid corners, with one extra per axis so far edges exist.
	 */
	int tilePositions[][][];

	/**
	 * Three axis vectors as {x, y}: column step, row step and layer height.
	 */
	int tileSteps[][];

	int stepSize;

	/**
	 * Used as the left culling margin in drawTiles.
	 */
	int tileStepX;

	int minY;

	int maxY;

	/**
	 * Loads the level's dimensions, layers, drawing order and per-type face sprites. It then
	 * precomputes corner positions and culling bounds and loads one image per atlas name. The
	 * returned levelData is the same array kept in the field.
	 */
	final byte[][][] loadLevel(String atlasNames[], int steps[][],
		byte sprites[][])
	{
		levelDimensions = (byte[])loadResource("level_dimension");

		levelData = new byte[levelDimensions[2]][][];
    
		for (int i = 0; i < levelDimensions[2]; i++)
    {
			levelData[i] = (byte[][])loadResource((new StringBuffer())
				.append("level_data").append(i).toString());
    }

		renderOrder = (byte[][])loadResource("rendering_order");
    
		spriteTable = sprites;
    
		tileIndexes = (byte[][])loadResource("tile_indexes");

		tileCount = levelDimensions[0] * levelDimensions[1];

		tilePositions = new int[levelDimensions[0] + 1][][];

		tileSteps = steps;
    
		stepSize = 16 / atlasNames.length;
    
		for (int i = 0; i <= levelDimensions[0]; i++)
		{
			tilePositions[i] = new int[levelDimensions[1] + 1][];
      
			for (int j = 0; j <= levelDimensions[1]; j++)
			{
				tilePositions[i][j] = new int[2];
				// Corner positions sum the column and row steps, with y measured up from the
				// bottom at 208. For example, with steps {8,4} and {8,-4}, corner (2,1) lands at x
				// 24 and y 204.
				tilePositions[i][j][0] = (i * tileSteps[0][0]
					+ j * tileSteps[1][0]);
				tilePositions[i][j][1] = 208
					- (i * tileSteps[0][1] + j * tileSteps[1][1]);
			}
		}

		tileStepX = tileSteps[0][0] + tileSteps[1][0];
		levelWidthPx = levelDimensions[0] * tileSteps[0][0]
			+ levelDimensions[1] * tileSteps[1][0];
		levelHeightPx = -levelDimensions[0] * tileSteps[0][1]
			+ levelDimensions[1] * tileSteps[1][1]
			+ levelDimensions[2] * tileSteps[2][1];
		// These vertical culling bounds are widened by the layer height and row and column steps,
		// so faces partly above or below the view still draw.
		minY = 0 - tileSteps[2][1];
		maxY = 191 + tileSteps[2][1] + tileSteps[1][1]
			+ -tileSteps[0][1];
		tileImages = new Image[atlasNames.length];

		for (int i = 0; i < atlasNames.length; i++)
    {
			tileImages[i] = loadImage(atlasNames[i]);
    }
    
		return levelData;
  }

	/**
	 * drawList holds pairs of [object id, drawing order index]. For each entry, it draws the cells
	 * after the previous entry's index up to its own, on all layers, then draws the object, so the
	 * object covers earlier cells and is covered by later ones. Object 0 is the player. Ids up to
	 * the item count are items at id minus 1, and larger ids are actors looked up through
	 * actorIndexes. An id of -1 stops drawing after its cells. Entry 0 only supplies the starting
	 * index.
	 */
	final void drawTiles(Graphics g, int cameraX, int cameraY, int drawList[][],
		Sprite player, Sprite itemSprite, Sprite actorSprite, byte actorIndexes[],
		int playerX, int playerY, boolean playerFlipped, int actorX[],
		int actorY[], boolean actorFlipped[], byte actorStates[], int itemX[],
		int itemY[], byte itemStates[])
	{
    for (int entry = 1; entry < drawList.length; entry++)
    {
			for (int order = drawList[entry - 1][1] + 1; order <= drawList[entry][1]; order++)
      {
				for (int layer = 0; layer < levelDimensions[2]; layer++)
				{
					byte cell[] = renderOrder[order];
					byte tileData = levelData[layer][cell[1]][cell[0]];
          
					// upper three bits select the faces to draw, lower five bits hold the tile type + 1
					if ((tileData & 224) > 0)
					{
						// For example, 163 has flags 128 and 32 set, so it draws the top and first
						// faces, and its tile type is 3 minus 1, which is 2.
						int tile = (tileData & 31) - 1;
						int screenX = (tilePositions[cell[0]][cell[1]][0] - cameraX);
						int screenY = (tilePositions[cell[0]][cell[1]][1]
							- layer * tileSteps[2][1] - cameraY);
            
						// Skips cells whose anchor falls outside the view extended by the culling
						// margins.
						if (screenX < -tileStepX || screenX > 176
              || screenY < minY || screenY > maxY)
            {
              continue;
            }
						if (layer == 0
							&& ((tile >= 4 && tile <= 7) || (tile >= 12 && tile <= 15) || (tile >= 17 && tile <= 19)))
            {
							g.setClip(0, 0, 176, 191);
            }
						// Flag 32 draws sprite 0 at the corner, flag 64 draws sprite 1 one column
						// step over, and flag 128 draws sprite 2 one layer height up.
						if ((tileData & 32) > 0)
						{
							int faceX = screenX;
							int faceY = screenY;
							byte sprite = tileIndexes[tile][0];
              
							if (sprite >= 0)
							{
								// The clip is the sprite's rectangle placed at the face point
								// minus its anchor and cut to the 176 by 191 area. The atlas is
								// shifted so the source rectangle fills that clip.
								int clipX = faceX - spriteTable[sprite][5];
								int clipY = faceY - spriteTable[sprite][6];
								g.setClip(clipX, clipY, spriteTable[sprite][3],
									spriteTable[sprite][4]);
								g.clipRect(0, 0, 176, 191);
								g.drawImage(tileImages[spriteTable[sprite][0]],
									clipX - (spriteTable[sprite][1] << 1),
									clipY - (spriteTable[sprite][2] << 1), Graphics.TOP | Graphics.LEFT);
							}
						}
						if ((tileData & 64) > 0)
						{
							int faceX = screenX + tileSteps[0][0];
							int faceY = screenY - tileSteps[0][1];
							byte sprite = tileIndexes[tile][1];

							if (sprite >= 0)
							{
								int clipX = faceX - spriteTable[sprite][5];
								int clipY = faceY - spriteTable[sprite][6];
								g.setClip(clipX, clipY, spriteTable[sprite][3],
									spriteTable[sprite][4]);
								g.clipRect(0, 0, 176, 191);
								g.drawImage(tileImages[spriteTable[sprite][0]],
									clipX - (spriteTable[sprite][1] << 1),
									clipY - (spriteTable[sprite][2] << 1), Graphics.TOP | Graphics.LEFT);
							}
						}
            
						if ((tileData & 128) > 0)
						{
							int faceX = screenX;
							int faceY = screenY - tileSteps[2][1];
							byte sprite = tileIndexes[tile][2];
              
							if (sprite >= 0)
							{
								int clipX = faceX - spriteTable[sprite][5];
								int clipY = faceY - spriteTable[sprite][6];
								g.setClip(clipX, clipY, spriteTable[sprite][3],
									spriteTable[sprite][4]);
								g.clipRect(0, 0, 176, 191);
								g.drawImage(tileImages[spriteTable[sprite][0]],
									clipX - (spriteTable[sprite][1] << 1),
									clipY - (spriteTable[sprite][2] << 1), Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}

			// Resets the clip after a face clip so objects are not confined to the last face.
			g.setClip(0, 0, 176, 191);
      
			if (drawList[entry][0] == -1)
      {
        break;
      }
      
			if (drawList[entry][0] != 0)
			{
				int index = drawList[entry][0] - 1;
				if (index < itemStates.length)
				{
					// Items draw only near the view and when their state is 1, while actors draw
					// when their state is anything but 1.
					if (itemX[index] - cameraX > -50
              && itemX[index] - cameraX < 226
              && itemY[index] - cameraY > -20
              && itemY[index] - cameraY < 291
              && itemStates[index] == 1)
          {
              itemSprite.draw(g, itemX[index], itemY[index], cameraX, cameraY,
              false, index);
          }
				}
        else
        {
          byte actor = actorIndexes[index - itemStates.length];
					if (actorX[actor] - cameraX > -50
						&& actorX[actor] - cameraX < 226
             && actorY[actor] - cameraY > -20
             && actorY[actor] - cameraY < 291
						&& actorStates[actor] != 1)
          {
            actorSprite.draw(g, actorX[actor], actorY[actor], cameraX, cameraY,
							actorFlipped[actor], actor);
          }
				}
			}
      else
			{
				player.draw(g, playerX, playerY, cameraX, cameraY,
					playerFlipped, 0);
        
				// With hasSword, a second figure is drawn in slot 2. Sequences 9 and 10 pick
				// sequences 13 to 16 by the player's frame; otherwise slot 2's own sequence, 11 or
				// 12, is drawn. Each case has fixed offsets mirrored by playerFlipped.
				if (hasSword)
				{
					if (player.getSequence(0) == 9)
					{
						switch (player.getFrameIndex(0))
						{
						case 0:
							player.setSequence(15, 2);
              
              if (playerFlipped)
              {
                player.draw(g, playerX + 15, playerY - 10, cameraX, cameraY,
                  playerFlipped, 2);
              }
							else
              {
                player.draw(g, playerX - 15, playerY - 10, cameraX, cameraY,
								playerFlipped, 2);
              }
							break;
            
            case 1:
							player.setSequence(16, 2);
              
              if (playerFlipped)
              {
                player.draw(g, playerX - 30, playerY - 15, cameraX, cameraY,
                  playerFlipped, 2);
              }
              else
              {
                player.draw(g, playerX + 30, playerY - 15, cameraX, cameraY,
									playerFlipped, 2);
              }
							break;
						}
					}
					else if (player.getSequence(0) == 10)
					{
						switch (player.getFrameIndex(0))
						{
						case 0:
							player.setSequence(13, 2);
							player.draw(g, playerX - 1, playerY - 53, cameraX,
								cameraY, playerFlipped, 2);
							break;
            
            case 1:
							player.setSequence(14, 2);
              
              if (playerFlipped)
              {
                player.draw(g, playerX - 35, playerY + 3, cameraX, cameraY,
                  playerFlipped, 2);
              }
              else
              {
                player.draw(g, playerX + 35, playerY + 3, cameraX, cameraY,
									playerFlipped, 2);
              }
							break;
						}
					}
					else
					{
						switch (player.getSequence(2))
						{
						case 11:
              if (playerFlipped)
              {
                player.draw(g, playerX - 28, playerY + 7, cameraX, cameraY,
                  playerFlipped, 2);
              }
              else
              {
                player.draw(g, playerX + 27, playerY + 6, cameraX, cameraY,
									playerFlipped, 2);
              }
							break;
            
            case 12:
              if (playerFlipped)
              {
                player.draw(g, playerX - 21, playerY - 3, cameraX, cameraY,
                  playerFlipped, 2);
              }
              else
              {
                player.draw(g, playerX + 23, playerY, cameraX, cameraY,
									playerFlipped, 2);
              }
							break;
						}
					}
				}
			}
    }
	}

	/**
	 * Generic erasure makes the cast unchecked, so any throwable, checked or not, is rethrown
	 * unchanged. The RuntimeException return type lets callers write throw to satisfy flow
	 * analysis.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
		Throwable x) throws T
	{
		throw (T) x;
	}

	/**
	 * Runs before any static member is used: it seeds Random with the clock, creates the offset
	 * table and audio arrays, and loads "/alphabet.png". If the image fails to load, class
	 * initialization fails.
	 */
	static
	{
		System.gc();
    
		random = new Random(System.currentTimeMillis());
		resourceOffsets = new Hashtable();
		musicPlayers = new Player[3];
		sounds = new Sound[6];
    
		try
		{
			alphabetImage = Image.createImage(BogorsCastle.class.getResourceAsStream("/alphabet.png"));
		}
		catch (Exception e)
		{
			throw new RuntimeException();
		}
	}

}
