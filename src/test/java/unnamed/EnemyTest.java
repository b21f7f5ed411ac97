/*
 * Checks that enemies move, hurt the hero and cost him lives, and that a dead hero comes back at
 * the last save point. Each life lost is awaited through the public lives figure, then revivesAt
 * presses 5 until the hero stands at the expected point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemyTest extends GameTest
{
  // any key brings the dead hero back at (x, y) with full health
  void revivesAt(final int x, final int y) throws Exception
  {
    await(new Condition()
    {
      public boolean holds() throws Exception
      {
        press(Canvas.KEY_NUM5);
        return value("playerX") == x && value("playerY") == y;
      }
    });
    assertEquals(BogorsCastle.maxHealth, BogorsCastle.health);
  }

  @Test
  public void enemiesPatrolAndAttackAndTheHeroRevivesAtTheLastSavePoint() throws Exception
  {
    play();
    // Enemy 1's y is read once so the next wait can see it change, which shows that its patrol
    // moves it.
    final int y = ((int[][])get("enemyPos"))[1][1];
    await(new Condition()
    {
      public boolean holds() throws Exception
      {
        return ((int[][])get("enemyPos"))[1][1] != y;
      }
    });

    placeHero(12, 11, 1);
    await(new Condition()
    {
      public boolean holds()
      {
        return BogorsCastle.health < 10;
      }
    });
    await(figureIs("lives", 2));
    revivesAt(8500, 1500);

    placeHero(12, 13, 3);
    // Standing on tile (12, 13) must move the save point to that tile's centre x, 12500, and the
    // second revival uses it.
    await(fieldIs("respawnX", 12500));
    placeHero(16, 13, 1);
    await(figureIs("lives", 1));
    revivesAt(12500, 13500);

    placeHero(16, 13, 1);
    await(fieldIs("gameState", 2));
    assertEquals(0, BogorsCastle.lives);
    assertTrue(paintedStrings().contains("GAME OVER"));
  }
}
