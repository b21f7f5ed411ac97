/*
 * Interface that game screens implement: show, hide and a title.
 */
package unnamed;

public interface Screen {

	public abstract void show();

	public abstract void hide();

	public abstract String getTitle();
}
