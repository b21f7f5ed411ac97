/*
 * Keeps the game's screens in a Vector and switches between them by title. Switching hides the
 * current screen before showing the new one. current is -1 until the first switch.
 */
package unnamed;

import java.util.Vector;

//D:\bogorscastle\repos-bogorscastle\src\StateMachine.java
//Glossar:
//  current ... aktueller Zustand
//  states .... alle verfügbaren States
//  state ..... ein State
public class StateMachine
{
  public Vector states = new Vector();
  int current;

  public StateMachine()
  { initStates(); }

	/**
	 * Returns true on success and throws a RuntimeException when no screen has the given title.
	 */
	public final boolean setState(String state)
	{
    int i = findState(state);
    if (i != -1)
      return activateState( i );
    else
			throw new RuntimeException("D:\\bogorscastle\\repos-bogorscastle\\src\\StateMachine.java(24) : StateMachine::setState() : Unable to switch to state "+state+"!");
  }

  public final boolean activateState(int state)
  {
    Screen newState = (Screen)states.elementAt( state );

    // Nothing is hidden on the first activation, because current is still -1.
    if (current != -1)
      ((Screen)states.elementAt(current)).hide();

    current = state;
    newState.show();
    return true;
  }

  public final Screen getState(String state)
  {
    int id = findState(state);
    if (id != -1)
      return (Screen)states.elementAt(id);
    else
      return null;
  }

  private void initStates()
  {
    // The insertion order fixes the indexes 0 to 2, and findState returns the first screen whose
    // title matches.
    states.addElement( new ScoreScreen() );
    states.addElement( new NameScreen() );
    states.addElement( new Level() );

    current = -1;
  }

	private int findState(String state)
	{
		for (int i = 0; i < states.size(); i++)
			if (((Screen)states.elementAt(i)).getTitle().equals(state))
        return i;

		return -1;
	}

}
