/*
 * Asks for the player's name on a form. Its one command trims the entered text, stores it in
 * BogorsCastle.playerName and switches the state machine to "Level". StateMachine finds this
 * screen by its title "Name".
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import me.coley.recaf.InsnComment;

public class NameScreen extends Form implements Screen, CommandListener
{
  TextField nameField = null;
  Command[] commands =
  {
    new Command("Starte Spiel", Command.OK, 1)
  };

  public NameScreen()
  {
    super("Name");
    buildForm();
  }

  public final void buildForm()
  {
    // The field accepts any characters, up to 10.
    nameField = new TextField("Dein Name:", null, 10, TextField.ANY);
    addCommand(commands[0]);
    setCommandListener(this);
    append(nameField);
  }

  @InsnComment(At_9="INVOKEVIRTUAL javax/microedition/lcdui/Display.setCurrent(Ljavax/microedition/lcdui/Displayable;)V")
  public final void show()
  {
    BogorsCastle.display.setCurrent(this);
  }

  public final void hide()
  {
  }

  public final String getTitle()
  {
    return "Name";
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == commands[0])
    {
      BogorsCastle.playerName = nameField.getString();
      BogorsCastle.playerName = BogorsCastle.playerName.trim();
      // Caps the stored name at ten characters.
      BogorsCastle.playerName = BogorsCastle.playerName.substring(  0, Math.min(BogorsCastle.playerName.length(), 10) );
      // Needs a state titled "Level"; setState throws if none exists.
      BogorsCastle.stateMachine.setState("Level");
    }
  }
}
