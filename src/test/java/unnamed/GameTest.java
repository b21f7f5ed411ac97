/*
 * Supplies the harness that every game test extends. The MIDlet is started once in MicroEmulator's
 * headless runner, and each test then drives the Level canvas through its key methods and reads or
 * writes its private fields by reflection. Tests wait for the game's own thread by polling with
 * await, for up to 20 seconds in 20 ms steps. Writes to the level go through serially, which runs
 * them with Display.callSerially so that they land between frames rather than in the middle of
 * one. The level field holds the canvas found by the last play(), and get, value and write act on
 * it.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;

// Starts the MIDlet once in MicroEmulator's Headless runner and drives it as a player would.
public abstract class GameTest
{
  /**
   * A polled check; any exception it throws leaves await, and so fails the test.
   */
  interface Condition
  {
    boolean holds() throws Exception;
  }

  /**
   * Work for serially to run on the event thread; its exception is rethrown to the test.
   */
  interface Task
  {
    void run() throws Exception;
  }

  /**
   * Static, so only the first test in the JVM launches the emulator and later tests and classes
   * reuse the running MIDlet.
   */
  static boolean started;
  /**
   * Until play() or a test sets it, reflective reads and writes on this null target throw
   * NullPointerException.
   */
  Level level;

  @Before
  public void startEmulator() throws Exception
  {
    if (!started)
    {
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "unnamed.BogorsCastle"});
      started = true;
    }
    await(new Condition()
    {
      public boolean holds()
      {
        // While the intro shows, setup waits for its progress to reach 11; any other screen counts
        // as ready as soon as one is current.
        return BogorsCastle.display.getCurrent() instanceof IntroScreen
          ? ((IntroScreen)BogorsCastle.display.getCurrent()).progress == 11 : BogorsCastle.display.getCurrent() != null;
      }
    });
  }

  static void await(Condition condition) throws Exception
  {
    // The deadline is fixed before the first check, so a condition that never holds fails with
    // "timed out" after about 20 s.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  // a fresh game, as "6" on the score screen starts it
  void play() throws Exception
  {
    // A name is set only when none is set, so a name left by an earlier test or by gameOver stays.
    if (BogorsCastle.playerName == null)
    {
      BogorsCastle.playerName = "Tester";
    }
    // The display shows a level after this switch, and shown waits until it does.
    BogorsCastle.stateMachine.setState("Level");
    level = (Level)shown(Level.class);
    await(new Condition()
    {
      public boolean holds() throws Exception
      {
        // play() returns only once the new level's lastTime has left -1.
        return ((Long)get("lastTime")).longValue() != -1L;
      }
    });
  }

  // the screen of that class, once the display shows it
  static Object shown(final Class screen) throws Exception
  {
    await(new Condition()
    {
      public boolean holds()
      {
        return screen.isInstance(BogorsCastle.display.getCurrent());
      }
    });
    return BogorsCastle.display.getCurrent();
  }

  Object get(String field) throws Exception
  {
    // getDeclaredField finds only fields that Level itself declares, and setAccessible lets
    // private ones be read; a wrong name throws NoSuchFieldException.
    Field f = Level.class.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(level);
  }

  int value(String field) throws Exception
  {
    // Any boxed number becomes an int, so a Long keeps only its low 32 bits.
    return ((Number)get(field)).intValue();
  }

  // runs the task on the event thread, between two of the level's frames
  static void serially(final Task task) throws Exception
  {
    // One-element arrays let the Runnable hand its outcome back, since it can capture only final
    // locals.
    final Exception[] failure = new Exception[1];
    final boolean[] done = new boolean[1];
    BogorsCastle.display.callSerially(new Runnable()
    {
      public void run()
      {
        try
        {
          task.run();
        }
        catch (Exception e)
        {
          failure[0] = e;
        }
        // done is set after the catch, so the waiting test wakes even when the task threw.
        done[0] = true;
      }
    });
    await(new Condition()
    {
      public boolean holds()
      {
        return done[0];
      }
    });
    // The exception is rethrown on the test thread, so the test fails with it instead of the event
    // thread swallowing it.
    if (failure[0] != null)
    {
      throw failure[0];
    }
  }

  void set(final String field, final Object value) throws Exception
  {
    serially(new Task()
    {
      public void run() throws Exception
      {
        write(field, value);
      }
    });
  }

  void write(String field, Object value) throws Exception
  {
    Field f = Level.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(level, value);
  }

  // puts the hero on tile (x, y) of layer z, standing on its floor
  void placeHero(int x, int y, int z) throws Exception
  {
    // The hero is moved only once both velocities are zero.
    await(new Condition()
    {
      public boolean holds() throws Exception
      {
        return value("velocityX") == 0 && value("velocityY") == 0;
      }
    });
    // Tile (8, 7) on layer 1 gives (8500, 7500, 999): the tile's centre, and one below the layer's
    // 1000 mark, which is the resting height the jump test expects.
    final int[] at = {x * 1000 + 500, y * 1000 + 500, z * 1000 - 1};
    serially(new Task()
    {
      public void run() throws Exception
      {
        write("playerX", new Integer(at[0]));
        write("playerY", new Integer(at[1]));
        write("playerZ", new Integer(at[2]));
      }
    });
  }

  void press(int key) throws Exception
  {
    // A press is a pressed call and a released call back to back, made from the test thread.
    level.keyPressed(key);
    level.keyReleased(key);
  }

  // holds the key down until the condition holds
  void hold(int key, Condition until) throws Exception
  {
    level.keyPressed(key);
    try
    {
      await(until);
    }
    finally
    {
      // The release is in finally, so a timed-out wait does not leave the key held down for the
      // next test.
      level.keyReleased(key);
    }
  }

  String message()
  {
    // A message counts only until its deadline and is null afterwards, so messageIs fails once a
    // message has faded.
    return System.currentTimeMillis() < BogorsCastle.instance.messageDeadline ? BogorsCastle.instance.messageText : null;
  }

  Condition messageIs(final String text)
  {
    return new Condition()
    {
      public boolean holds()
      {
        return text.equals(message());
      }
    };
  }

  Condition fieldIs(final String field, final int expected)
  {
    return new Condition()
    {
      public boolean holds() throws Exception
      {
        return value(field) == expected;
      }
    };
  }

  // what the level draws in its next frame
  Vector paintedStrings() throws Exception
  {
    final Recorder recorder = new Recorder();
    serially(new Task()
    {
      public void run() throws Exception
      {
        // firstPaint is written in the same task as the paint call, so no game frame runs between
        // the two.
        write("firstPaint", Boolean.TRUE);
        level.paint(recorder);
      }
    });
    return recorder.strings;
  }

  // a field of the level above the limit
  Condition above(final String field, final int limit)
  {
    return new Condition()
    {
      public boolean holds() throws Exception
      {
        return value(field) > limit;
      }
    };
  }

  // one of the game's public figures: score, keys, lives
  static Condition figureIs(final String field, final int expected)
  {
    return new Condition()
    {
      public boolean holds() throws Exception
      {
        // getField reads only public fields, and null works as the target because these figures
        // are static.
        return BogorsCastle.class.getField(field).getInt(null) == expected;
      }
    };
  }

  // draws nothing, keeps the strings a screen draws
  static class Recorder extends Graphics
  {
    Vector strings = new Vector();
    /**
     * Starts with the default font, so getFont returns a font before any screen sets one.
     */
    Font font = Font.getDefaultFont();

    /**
     * Strings are kept in the order they are drawn; scoreList relies on that when it skips the
     * first four.
     */
    public void drawString(String s, int x, int y, int anchor)
    {
      strings.addElement(s);
    }

    public void setFont(Font font)
    {
      this.font = font;
    }

    public Font getFont()
    {
      return font;
    }

    public void setClip(int x, int y, int w, int h) {}

    public void clipRect(int x, int y, int w, int h) {}

    public void setColor(int rgb) {}

    public void setColor(int r, int g, int b) {}

    public void fillRect(int x, int y, int w, int h) {}

    public void drawLine(int x1, int y1, int x2, int y2) {}

    public void drawRect(int x, int y, int w, int h) {}

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}

    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}

    public void drawImage(Image image, int x, int y, int anchor) {}

    public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {}
  }
}
