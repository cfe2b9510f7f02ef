/*
 * Lets the user browse Evernote notebooks and the notes inside one, run a search, and pick a note
 * to return to the caller. onCreate logs out, starts OAuth, or loads data, depending on the intent
 * extras and the session state; OAuth and search results come back through onActivityResult. The
 * showingNotebooks flag, set in loadNotes, records which level the list shows and steers the click
 * listener, the back key and the adapter's icons. The callbacks fill notes and adapter and attach
 * the adapter to listView.
 */
package elsaro.wolf.speedreading.Evernote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import elsaro.wolf.speedreading.R;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.type.NoteSortOrder;

import java.util.ArrayList;

// Create a List Activity that shows all the notebooks the user has.
public class EvernoteListActivity extends EvernoteActivity {

	ListView listView;

	protected ListAdapter adapter;
	/**
	 * Rebuilt on each load by NotebookListCallback or NoteListCallback and holds NotebookEntry
	 * objects.
	 */
	protected ArrayList notes;
    private String logTag = "Elsaro Speed Reading EvernoteListActivity";
    /**
     * True while notebooks are listed and false while one notebook's notes are shown; starts true
     * to match the first load.
     */
    boolean showingNotebooks = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "EvernoteList onCreate!");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.evernote_list);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		listView = (ListView) findViewById(R.id.elist);
		listView.setOnItemClickListener(new NotebookItemClickListener(this));

        // The logout extra wins over everything else. If there is no login, OAuth starts; only a
        // logged-in session loads data.
        if (getIntent().getBooleanExtra("logout", false)) {
            //they want us to log out.
            logOut();
        } else if (!session.isLoggedIn()) {
			// The login result comes back to onActivityResult under EvernoteSession.REQUEST_CODE_OAUTH.
			session.authenticate(this);
		} else {
            // Marks the login as active in the shared preferences flag that logOut clears.
            SharedPreferences prefs = getSharedPreferences("Paragraph", Context.MODE_PRIVATE);
	        prefs.edit().putBoolean("Evernote Login", true).commit();
            // A guid extra jumps straight to that note, whose callback finishes this activity;
            // otherwise the notebook list is shown.
            if (getIntent().getStringExtra("guid") != null) {
				loadNote(getIntent().getStringExtra("guid"));
			}else {
                loadNotebooks();
            }
        }

    }

    /**
     * A failed logout is only printed, so the stored flag is still cleared and the activity still
     * finishes.
     */
    private void logOut() {

        if (session.isLoggedIn()) {
            try {
                session.logOut(this);
            } catch (InvalidAuthenticationException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences prefs = getSharedPreferences("Paragraph", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("Evernote Login", false).commit();

        this.finish();
    }

    @SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.evernote_search, menu);

		// Submitting a query in the action-view SearchView goes through SearchQueryListener to
		// startSearch.
		MenuItem search = menu.findItem(R.id.esearch);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
		searchView.setOnQueryTextListener(new SearchQueryListener(this, search));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Request code 112 is matched in onActivityResult to pick up the guid the search screen
	 * returns.
	 */
	protected void startSearch(String query) {
		Intent searchResults = new Intent(this, EvernoteSearchActivity.class);
		searchResults.putExtra("searchTerm", query);
		startActivityForResult(searchResults, 112);
	}

	private void loadNotebooks() {
		// Both requests run independently: UserCallback sets the title and NotebookListCallback
		// fills the list.
		loadUsername();
		loadNotes(null);
	}

	final void loadNotes(String notebookGuid) {
		try {
			// Null means the top level. The flag changes before the request, so it is already set
			// when the callback's adapter picks its icons.
			if (notebookGuid == null) {
				showingNotebooks = true;
				session.getClientFactory().createNoteStoreClient()
						.listNotebooks(new NotebookListCallback(this));
			} else {
				showingNotebooks = false;
				NoteFilter filter = new NoteFilter();
				// The notebook's notes come newest-updated first, and findNotes asks for up to 999
				// of them starting at offset 0.
				filter.setOrder(NoteSortOrder.UPDATED.getValue());
				filter.setNotebookGuid(notebookGuid);

				session.getClientFactory().createNoteStoreClient()
						.findNotes(filter, 0, 999, new NoteListCallback(this));
			}
		} catch (Exception e) {
			showErrorDialog("Error retrieving notebooks", e.getMessage(), true);
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a login that did not return OK, finishes this activity; a
		// search that did not return OK leaves it open.
		if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH && resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = getSharedPreferences("Paragraph", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("Evernote Login", true).commit();
            loadNotebooks();
		} else if (requestCode == 112) {   // coming back from the evernote search activity
			if (resultCode == Activity.RESULT_OK) {
				// The guid comes from the search screen's NoteCallback. The note is fetched again
				// here so this activity's own NoteCallback returns it to its caller.
				loadNote(data.getStringExtra("guid"));
			}
		} else {
			finish();
		}
	}

	final ListAdapter createAdapter(ArrayList notes, Context context) {

		// notes serves both as the superclass's item list and as the list that getView reads rows
		// from.
		return new NoteListAdapter(this, context, R.layout.library_list, notes, notes, context);

	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean pass = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Inside a notebook, back returns to the notebook list; at the top level it closes the
			// screen. Either way the key counts as handled.
			if (!showingNotebooks) {
                setTitle(username + "'s Notebooks");
                loadNotes(null);
            } else {
                finish();
            }
            pass = true;
            break;

		default:
			pass = super.onKeyUp(keyCode, event);
		}

		return pass;
	}

}
