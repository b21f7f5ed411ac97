/*
 * Tests fighting. strikeDown puts the hero 600 units beside an enemy on the event thread, turns
 * him with a direction key, switches fight mode on with softkey -7 and presses 5 until that
 * enemy's state becomes 1. It presses only while actionPending is false, so no strike is sent
 * while the last one is still running. The tests check the goblin's score and its reserve, and the
 * level rises and key drop that points and Bogor's death bring.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightTest extends GameTest
{
  // stands beside the enemy, turns to it with the key, and strikes in fight mode until it is dead
  void strikeDown(final int enemy, int key, final int dx, final int dy) throws Exception
  {
    serially(new Task()
    {
      public void run() throws Exception
      {
        // The position is read inside the task, so the hero is put beside the enemy as it stands
        // in this frame, not as it stood when the test asked.
        int[] enemyAt = ((int[][])get("enemyPos"))[enemy];
        write("playerX", new Integer(enemyAt[0] + dx));
        write("playerY", new Integer(enemyAt[1] + dy));
      }
    });
    press(key);
    press(-7);
    assertEquals("Kampfmodus ein!", message());
    await(new Condition()
    {
      public boolean holds() throws Exception
      {
        if (((byte[])get("enemyState"))[enemy] == 1)
        {
          return true;
        }
        if (get("actionPending").equals(Boolean.FALSE))
        {
          press(Canvas.KEY_NUM5);
        }
        return false;
      }
    });
  }

  @Test
  public void strikesInEachDirectionKillTheGoblinAndTheReserveTakesItsPlace() throws Exception
  {
    // Each row holds the key that faces the goblin and the hero's offset from it; standing 600 to
    // its right, the hero turns left with 4.
    int[][] sides = {{Canvas.KEY_NUM4, 600, 0}, {Canvas.KEY_NUM6, -600, 0}, {Canvas.KEY_NUM2, 0, -600},
      {Canvas.KEY_NUM8, 0, 600}};
    for (int i = 0; i < sides.length; i++)
    {
      play();
      strikeDown(0, sides[i][0], sides[i][1], sides[i][2]);
      await(figureIs("score", 30));
      // Slot 0 of the active enemies must now hold enemy 2, the reserve.
      assertEquals(2, ((byte[])get("activeIndices"))[0]);
      press(-7);
      assertEquals("Kampfmodus aus!", message());
    }
  }

  @Test
  public void pointsRaiseTheLevelAndBogorDropsHisKey() throws Exception
  {
    play();
    set("pendingScore", new Integer(300));
    await(messageIs("Deine Fähigkeiten\n wurden verbessert!"));
    assertEquals(1, BogorsCastle.level);
    assertEquals(15, BogorsCastle.maxHealth);
    set("pendingScore", new Integer(300));
    await(messageIs("Du bist jetzt bereit,\n Bogor herauszufordern!"));
    assertEquals(2, BogorsCastle.level);
    assertEquals(20, BogorsCastle.maxHealth);

    // Health of 1000 lets the hero outlast Bogor, and Bogor's health of 1 makes one strike enough.
    BogorsCastle.health = 1000;
    ((byte[])get("enemyHealth"))[9] = 1;
    strikeDown(9, Canvas.KEY_NUM4, 600, 0);
    assertEquals("Bogor ist tot! \n Befreie die Prinzessin!", message());
    await(figureIs("score", 1600));
    assertEquals(1, ((byte[])get("itemState"))[4]);
  }
}
