// Stand-in for the Nokia UI API's DirectUtils (not served anywhere): DirectGraphics drawn on MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics graphics)
  {
    return new DirectGraphics()
    {
      // the whole image, mirrored left to right when FLIP_HORIZONTAL is set
      public void drawImage(Image image, int x, int y, int anchor, int manipulation)
      {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
          anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
      }
    };
  }
}
