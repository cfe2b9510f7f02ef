/*
 * Runnable holding a MainActivity and a menu item id; when run, it triggers that item through the
 * activity's mainMenu with flags 0.
 */
package elsaro.wolf.speedreading;

/**
 * Fires the options-menu item with the stored id, as if the user had picked it.
 */
class SubmenuReopenRunnable implements Runnable {

	private int actionId;
	final MainActivity activity;

	SubmenuReopenRunnable(MainActivity activity, int actionId) {
		this.activity = activity;
		this.actionId = actionId;
	}

	@Override
	public void run() {
		activity.mainMenu.performIdentifierAction(actionId, 0);
	}

}
