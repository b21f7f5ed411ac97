/*
 * Tests parts of the game apart from the level loop: the score record format and its parsing, the
 * loading and sorting of stored scores, a sprite's frame timing and the intro's text wrapping. The
 * score tests write straight into the record store that the score screen reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest extends GameTest
{
  static ScoreEntry entry(String name, int score)
  {
    ScoreEntry entry = new ScoreEntry();
    entry.name = name;
    entry.score = score;
    return entry;
  }

  @Test
  public void scoreRecordsAreFourteenPaddedBytesThatParseBack() throws Exception
  {
    ScoreScreen screen = new ScoreScreen();
    // " Anna " and 7 give "Anna" padded to 10 characters and "7" padded to 4, 14 in all, so the
    // name is trimmed before it is padded.
    assertEquals("Anna      7   ", entry(" Anna ", 7).toString());
    ScoreEntry parsed = screen.parseRecord(entry("Bartholomew", 1234).toString());
    // An 11-letter name comes back as its first 10 letters.
    assertEquals("Bartholome", parsed.name);
    assertEquals(1234, parsed.score);
  }

  @Test
  public void loadedScoresAreOrderedBestFirstAndTheOwnBestIsKeptApart() throws Exception
  {
    ScreenTest.deleteScores();
    RecordStore store = RecordStore.openRecordStore("BogorsCastleScores", true);
    // With "too short" among the records, the expected three entries show that it and the player's
    // own record stay out of the list, while his 90 becomes best.
    String[] records = {entry("Bert", 20).toString(), entry("Me", 90).toString(), entry("Cleo", 300).toString(),
      "too short", entry("Anna", 40).toString()};
    for (int i = 0; i < records.length; i++)
    {
      store.addRecord(records[i].getBytes(), 0, records[i].length());
    }
    store.closeRecordStore();
    BogorsCastle.playerName = "Me";
    ScoreScreen screen = new ScoreScreen();
    screen.loadScores();
    // The store is deleted right after loading, so the next test starts without these records.
    ScreenTest.deleteScores();
    assertEquals(90, screen.best);
    assertEquals(3, screen.entries.size());
    String[] order = {"Cleo", "Anna", "Bert"};
    for (int i = 0; i < order.length; i++)
    {
      assertEquals(order[i], ((ScoreEntry)screen.entries.elementAt(i)).name);
    }
  }

  @Test
  public void aSequenceShowsEachFrameForItsShareOfTheDelayAndEndsAfterItsRepeats() throws Exception
  {
    Sprite sprite = new Sprite(new String[] {"items1.png"}, new int[] {36}, new int[] {31}, 1);
    sprite.setFrames(new byte[][] {{2, 2, 0, 1}});
    // Frames 0 and 1 in one sequence must show as 0101 and take at least 400 ms in all.
    sprite.setSequence(0, 0);
    StringBuffer frames = new StringBuffer();
    long start = System.currentTimeMillis();
    while (!sprite.isFinished(0))
    {
      sprite.draw(new Recorder(), 0, 0, 0, 0, false, 0);
      char frame = (char)('0' + sprite.getFrameIndex(0));
      // Only changes of frame are recorded, so a frame appears once however many draws it lasts.
      if (frames.length() == 0 || frames.charAt(frames.length() - 1) != frame)
      {
        frames.append(frame);
      }
      Thread.sleep(5);
    }
    assertEquals("0101", frames.toString());
    assertTrue(System.currentTimeMillis() - start >= 400);
  }

  @Test
  public void wrapTextBreaksAtSpacesAndNewlinesWithinTheWidth() throws Exception
  {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String text = "Sammle Erfahrungen, um Deine Fähigkeiten zu steigern.";
    // A width that fits only "Sammle Erfahrungen," forces the text onto several lines.
    int width = font.stringWidth("Sammle Erfahrungen,");
    Vector lines = IntroScreen.wrapText(text + "\n\nSteuerung:", font, width);
    StringBuffer words = new StringBuffer();
    // The last two lines stay out of the join: the blank line from the double newline and
    // "Steuerung:".
    for (int i = 0; i < lines.size() - 2; i++)
    {
      String line = (String)lines.elementAt(i);
      assertTrue(line, font.stringWidth(line) <= width);
      // Joining the lines with single spaces must give back the text, so breaks fall only at
      // spaces and drop them.
      words.append(i == 0 ? "" : " ").append(line);
    }
    assertEquals(text, words.toString());
    assertEquals("", lines.elementAt(lines.size() - 2));
    assertEquals("Steuerung:", lines.lastElement());
  }
}
