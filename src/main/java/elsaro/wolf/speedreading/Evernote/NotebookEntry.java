/*
 * Holds one list row: display name, update time in milliseconds (0 for the back entry) and guid,
 * which is empty for that back entry.
 */
package elsaro.wolf.speedreading.Evernote;

public class NotebookEntry {
	NotebookEntry(EvernoteActivity activity, String name, long date, String guid) {
		this.activity = activity;
		this.name = name;
		this.date = date;
		this.guid = guid;
	}
	final EvernoteActivity activity;
	String name;
	long date;
	String guid;
	
}
