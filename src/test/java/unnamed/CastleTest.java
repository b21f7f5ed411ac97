/*
 * Plays the castle's story through the shared harness: each test starts a fresh level, puts the
 * hero on a tile with placeHero and waits for the message, figure or level field that should
 * follow. The gate test expects the gate and the tower door to hold the hero back until a key is
 * picked up, and each opening to use that key up. The tower door's key is put on the floor by
 * writing Bogor's enemy state and item state directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CastleTest extends GameTest
{
  @Test
  public void theGateAndTheTowerDoorOpenOnlyWithTheirKeys() throws Exception
  {
    play();
    placeHero(8, 7, 1);
    // Tile (8, 7) puts the hero at (8500, 7500), and holding 2 walks him on until the locked-gate
    // message shows.
    hold(Canvas.KEY_NUM2, messageIs("Du brauchst den \n passenden Schlüssel!"));
    // the gate at y 8500 stops the hero at 8000 at the most
    assertTrue(value("playerY") <= 8000);
    placeHero(13, 2, 1);
    await(figureIs("keys", 1));
    placeHero(8, 7, 1);
    // With the key, holding 2 must carry him past y 9000, beyond the gate.
    hold(Canvas.KEY_NUM2, above("playerY", 9000));
    assertEquals(0, BogorsCastle.keys);

    placeHero(13, 13, 3);
    hold(Canvas.KEY_NUM2, messageIs("Hilf mir! Bogor trägt\n den Schlüssel bei sich."));
    // Bogor dead, his key on the floor
    ((byte[])get("enemyState"))[9] = 1;
    ((byte[])get("itemState"))[4] = 1;
    placeHero(3, 12, 1);
    await(figureIs("keys", 1));
    placeHero(13, 13, 3);
    // Reaching the tower door with the key must set enemy 11's state to 3, and that ends the hold.
    hold(Canvas.KEY_NUM2, new Condition()
    {
      public boolean holds() throws Exception
      {
        return ((byte[])get("enemyState"))[11] == 3;
      }
    });
    assertEquals(0, BogorsCastle.keys);
  }

  @Test
  public void reachingThePrincessWins() throws Exception
  {
    play();
    placeHero(13, 15, 3);
    await(figureIs("score", 2000));
    assertEquals(2, value("gameState"));
    assertTrue(paintedStrings().contains("DANKE!"));
  }

  @Test
  public void theThreeStoryPlacesSpeak() throws Exception
  {
    play();
    await(messageIs("Als erstes finde den \n Schlüssel zum Haupttor"));
    placeHero(8, 9, 1);
    await(messageIs("Seltsame Wesen\n bewohnen diesen Ort."));
    placeHero(8, 11, 1);
    await(messageIs("Die Prinzessin ist\n im obersten Turm."));
  }
}
