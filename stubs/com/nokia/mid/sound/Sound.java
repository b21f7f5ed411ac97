// Stand-in for the Nokia UI API's Sound (not served anywhere): plays the bytes through the phone's MMAPI.
// Where the machine has no sound line, the player cannot be made and the sound stays silent.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound
{
  private Player player;

  public Sound(byte[] data, int type)
  {
    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
    }
    catch (Exception e)
    {
      player = null;
    }
  }

  public void play(int loops) throws MediaException
  {
    if (player != null)
    {
      player.setLoopCount(loops);
      player.start();
    }
  }

  public void stop() throws MediaException
  {
    if (player != null)
    {
      player.stop();
    }
  }

  // the player's MMAPI state (Player.STARTED while it plays), Player.CLOSED without a player
  public int getState()
  {
    return player == null ? Player.CLOSED : player.getState();
  }
}
