/*
 * Tests movement on the castle map: the eight walking keys, the jump on 5, a wall and the tower
 * ramp, a fall off the map's edge, and that update() keeps running at the far corner and on the
 * top layer. Each case starts from placeHero and waits on the hero's position fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MoveTest extends GameTest
{
  @Test
  public void theNineKeysWalkEightWaysAndFiveJumps() throws Exception
  {
    play();
    // Each row pairs a key with the expected signs of the x and y movement; 2 raises y and 8
    // lowers it.
    int[][] moves = {{Canvas.KEY_NUM1, -1, 1}, {Canvas.KEY_NUM2, 0, 1}, {Canvas.KEY_NUM3, 1, 1},
      {Canvas.KEY_NUM4, -1, 0}, {Canvas.KEY_NUM6, 1, 0}, {Canvas.KEY_NUM7, -1, -1},
      {Canvas.KEY_NUM8, 0, -1}, {Canvas.KEY_NUM9, 1, -1}};
    for (int i = 0; i < moves.length; i++)
    {
      placeHero(8, 1, 1);
      hold(moves[i][0], new Condition()
      {
        public boolean holds() throws Exception
        {
          // Walks until the hero is more than 300 units, counted along both axes, from the centre
          // of tile (8, 1).
          return Math.abs(value("playerX") - 8500) + Math.abs(value("playerY") - 1500) > 300;
        }
      });
      // Dividing by 100 before signum drops drift under 100 units, so a straight move with a
      // little sideways slip still reads as 0 on that axis.
      assertEquals(moves[i][1], Integer.signum((value("playerX") - 8500) / 100));
      assertEquals(moves[i][2], Integer.signum((value("playerY") - 1500) / 100));
    }
    press(Canvas.KEY_NUM5);
    // The jump must lift the hero above 1500 and then land him at 999, the floor height placeHero
    // gives layer 1.
    await(above("playerZ", 1500));
    await(new Condition()
    {
      public boolean holds() throws Exception
      {
        return get("jumping").equals(Boolean.FALSE);
      }
    });
    assertEquals(999, value("playerZ"));
  }

  @Test
  public void theGateWallBlocksAndTheRampClimbsTheTower() throws Exception
  {
    play();
    placeHero(10, 6, 1);
    hold(Canvas.KEY_NUM2, above("playerY", 7500));
    // After y 7500 is passed, 2 is held for 700 ms more; the hero must still be on row 7, so the
    // wall has stopped him.
    level.keyPressed(Canvas.KEY_NUM2);
    Thread.sleep(700);
    level.keyReleased(Canvas.KEY_NUM2);
    assertEquals(7, value("playerY") / 1000);

    placeHero(8, 13, 1);
    hold(Canvas.KEY_NUM6, above("playerX", 11600));
    // Walking east from (8, 13) past x 11600 must lift the hero to layer 3's floor at 2999.
    assertEquals(2999, value("playerZ"));
  }

  @Test
  public void walkingOffTheEdgeIsAFallThatCostsALife() throws Exception
  {
    play();
    placeHero(0, 5, 1);
    hold(Canvas.KEY_NUM4, new Condition()
    {
      public boolean holds() throws Exception
      {
        return value("playerX") < -200;
      }
    });
    await(new Condition()
    {
      public boolean holds()
      {
        return BogorsCastle.lives == 2;
      }
    });
    assertEquals(0, BogorsCastle.health);
  }

  @Test
  public void theFarCornerAndTheTopLayerKeepTheGameGoing() throws Exception
  {
    play();
    int[][] places = {{15, 0, 1}, {5, 5, 4}};
    for (int i = 0; i < places.length; i++)
    {
      placeHero(places[i][0], places[i][1], places[i][2]);
      final boolean[] updated = new boolean[1];
      serially(new Task()
      {
        public void run()
        {
          // update() is called directly on the event thread and must return true at both places.
          updated[0] = level.update();
        }
      });
      assertTrue(updated[0]);
    }
  }
}
