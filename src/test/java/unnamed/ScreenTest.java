/*
 * Tests the pause screen, the sound switch and the score screen, and that scores survive the
 * MIDlet being ended and started again. gameOver plays a named game up to a chosen score, spends
 * the last life at tile (16, 5) and presses 5 until the level stops running, which brings up the
 * score screen. endAndStartAgain leaves through key 3 and has MicroEmulator start the MIDlet anew;
 * startEmulator then waits for it as in any setup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ScreenTest extends GameTest
{
  // a game of the named player that ends in GAME OVER, then a key after 3 s
  ScoreScreen gameOver(String name, int score) throws Exception
  {
    BogorsCastle.playerName = name;
    play();
    if (score > 0)
    {
      // Holding 2 from the start collects items until the score reaches the wanted value; 50 is
      // the sword.
      hold(Canvas.KEY_NUM2, figureIs("score", score));
    }
    BogorsCastle.lives = 1;
    placeHero(16, 5, 1);
    await(fieldIs("gameState", 2));
    press(Canvas.KEY_NUM5);
    // The first press must leave the level running; only later presses end it.
    assertEquals(Boolean.TRUE, get("running"));
    await(new Condition()
    {
      public boolean holds() throws Exception
      {
        press(Canvas.KEY_NUM5);
        return get("running").equals(Boolean.FALSE);
      }
    });
    return (ScoreScreen)shown(ScoreScreen.class);
  }

  static List scoreList(ScoreScreen screen)
  {
    Recorder recorder = new Recorder();
    screen.paint(recorder);
    // The first four drawn strings, among them the score and best lines, are skipped, leaving the
    // table rows.
    return recorder.strings.subList(4, recorder.strings.size());
  }

  // saves, ends the MIDlet and starts it again, as the phone would
  static void endAndStartAgain(ScoreScreen screen) throws Exception
  {
    screen.keyPressed(Canvas.KEY_NUM3);
    // After 3 the current MIDlet must no longer be the game.
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BogorsCastle);
    ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
  }

  static void deleteScores() throws Exception
  {
    try
    {
      // A store that does not exist yet is no failure, so deleting works before the first save.
      RecordStore.deleteRecordStore("BogorsCastleScores");
    }
    catch (RecordStoreNotFoundException none)
    {
    }
  }

  @Test
  public void starAndSoftkeyPauseAndHashSwitchesSound() throws Exception
  {
    play();
    // 42 and 35 are the key codes of * and #; the test expects softkey -6 to bring play back.
    press(42);
    await(fieldIs("gameState", 3));
    Vector strings = paintedStrings();
    assertTrue(strings.containsAll(Arrays.asList(new String[] {"0", "LEVEL 0", "LEBEN 3", "2", "1", "10/10"})));
    press(-6);
    await(fieldIs("gameState", 1));
    press(35);
    assertEquals("Sound aus.", message());
    assertFalse(BogorsCastle.soundEnabled);
    press(35);
    assertEquals("Sound ein.", message());
    assertTrue(BogorsCastle.soundEnabled);
  }

  @Test
  public void theScoreScreenShowsTheScoresAndSixPlaysAgain() throws Exception
  {
    ScoreScreen screen = gameOver("Dora", 50);
    Recorder recorder = new Recorder();
    screen.paint(recorder);
    assertEquals("Deine Punktzahl : 50", recorder.strings.elementAt(0));
    assertEquals("Bisher maximal erreicht : 50", recorder.strings.elementAt(1));
    screen.keyPressed(Canvas.KEY_NUM6);
    level = (Level)shown(Level.class);
    assertEquals(0, BogorsCastle.score);
    assertEquals(3, BogorsCastle.lives);
    assertEquals(8500, value("playerX"));
  }

  @Test
  public void threeStoresTheScoresAndTheNextStartListsThemBestFirst() throws Exception
  {
    deleteScores();
    endAndStartAgain(gameOver("Anna", 50));
    startEmulator();
    ScoreScreen screen = gameOver("Bert", 0);
    // Each row holds rank, the score padded to four digits and the name; the current player's row
    // is marked with > and <.
    assertEquals(Arrays.asList(new String[] {"1    0050    Anna", "2   >0000<   Bert"}), scoreList(screen));
    endAndStartAgain(screen);
    startEmulator();
    screen = gameOver("Cleo", 50);
    // Cleo ties Anna at 50 and is listed after her, so an equal score keeps the earlier entry
    // first.
    assertEquals(Arrays.asList(new String[] {"1    0050    Anna", "2   >0050<   Cleo", "3    0000    Bert"}),
      scoreList(screen));
    // -2 and -1 scroll the list down and up one row.
    screen.keyPressed(-2);
    assertEquals("2   >0050<   Cleo", scoreList(screen).get(0));
    screen.keyPressed(-1);
    assertEquals("1    0050    Anna", scoreList(screen).get(0));
  }
}
