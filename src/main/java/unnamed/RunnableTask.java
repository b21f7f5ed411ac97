/*
 * Wraps a Runnable so a java.util.Timer can schedule it.
 */
package unnamed;

import java.util.TimerTask;

class RunnableTask extends TimerTask {
	public RunnableTask(Runnable target) {
		this.target = target;
	}

	public final void run() {
		this.target.run();
	}
	
	protected Runnable target;
}
