// Stand-in for the Nokia UI API's DirectGraphics (not served anywhere): the one call the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
  int FLIP_HORIZONTAL = 0x2000;

  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
