/*
 * Walks the hero onto the sword, the shield, the key and the potion in turn, and checks each
 * pick-up by its step in the score (50, 40, 10 and 10) and by its effect on the hero's public
 * figures.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemTest extends GameTest
{
  @Test
  public void swordShieldKeyAndPotionAreTaken() throws Exception
  {
    play();
    hold(Canvas.KEY_NUM2, messageIs("Du hast das Schwert\ngefunden! \n +50XP"));
    await(figureIs("score", 50));
    assertEquals(5, BogorsCastle.attack);
    assertEquals(2, BogorsCastle.defense);
    assertTrue(BogorsCastle.hasSword);

    placeHero(5, 2, 1);
    await(figureIs("score", 90));
    assertTrue(BogorsCastle.hasShield);

    placeHero(13, 2, 1);
    await(figureIs("score", 100));
    assertEquals(1, BogorsCastle.keys);

    // Health is dropped to 3 first, so the potion's refill to maxHealth can be seen.
    BogorsCastle.health = 3;
    placeHero(10, 11, 1);
    await(figureIs("score", 110));
    assertEquals(BogorsCastle.maxHealth, BogorsCastle.health);
  }
}
