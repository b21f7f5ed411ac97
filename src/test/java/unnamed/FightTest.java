package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightTest extends GameTest
{
  // faces the enemy towards -x in fight mode and strikes until it is dead
  void strikeDown(final int enemy) throws Exception
  {
    press(Canvas.KEY_NUM4);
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
  public void strikesKillTheGoblinAndTheReserveTakesItsPlace() throws Exception
  {
    play();
    hold(Canvas.KEY_NUM2, new Condition()
    {
      public boolean holds()
      {
        return BogorsCastle.hasSword;
      }
    });
    placeHero(6, 5, 1);
    strikeDown(0);
    await(figureIs("score", 80));
    assertEquals(2, ((byte[])get("activeIndices"))[0]);
    press(-7);
    assertEquals("Kampfmodus aus!", message());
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

    BogorsCastle.health = 1000;
    ((byte[])get("enemyHealth"))[5] = 1;
    placeHero(4, 12, 1);
    strikeDown(5);
    assertEquals("Bogor ist tot! \n Befreie die Prinzessin!", message());
    await(figureIs("score", 1600));
    assertEquals(1, ((byte[])get("itemState"))[4]);
  }
}
