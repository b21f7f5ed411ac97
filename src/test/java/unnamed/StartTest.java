/*
 * Tests the way into a game: the intro, its help text and the name form, how the name is trimmed
 * before the level starts, and that loading level data leaves no file handle open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameTest
{
  @Test
  public void introLoadsTheLevelShowsHelpAndOpensTheNameForm() throws Exception
  {
    if (!(BogorsCastle.display.getCurrent() instanceof IntroScreen))
    {
      // If an earlier test left another screen showing, startApp is called again to bring the
      // intro back.
      BogorsCastle.instance.startApp();
    }
    final IntroScreen intro = (IntroScreen)shown(IntroScreen.class);
    await(new Condition()
    {
      public boolean holds()
      {
        return intro.progress == 11;
      }
    });
    // In this test 4 opens the help text and 7 the name form.
    intro.keyPressed(Canvas.KEY_NUM4);
    await(new Condition()
    {
      public boolean holds()
      {
        return intro.lines != null;
      }
    });
    assertTrue(intro.lines.contains("Steuerung:"));
    intro.keyPressed(Canvas.KEY_NUM7);
    NameScreen form = (NameScreen)shown(NameScreen.class);
    assertEquals("Dein Name:", form.nameField.getLabel());
  }

  @Test
  public void startingKeepsTheTrimmedNameAndStartsTheLevel() throws Exception
  {
    String[][] names = {{"  Anna ", "Anna"}, {"   ", ""}};
    for (int i = 0; i < names.length; i++)
    {
      BogorsCastle.stateMachine.setState("Name");
      NameScreen form = (NameScreen)shown(NameScreen.class);
      form.nameField.setString(names[i][0]);
      // The form's first command starts the game; a name of spaces becomes empty.
      form.commandAction(form.commands[0], form);
      assertEquals(names[i][1], BogorsCastle.playerName);
      shown(Level.class);
    }
  }

  @Test
  public void loadingLevelDataLeavesNoFileOpen() throws Exception
  {
    // Counts the entries in /proc/self/fd, which exists on Linux, before and after one load.
    int open = new File("/proc/self/fd").list().length;
    BogorsCastle.loadResource("enemies");
    assertTrue(new File("/proc/self/fd").list().length <= open);
  }
}
