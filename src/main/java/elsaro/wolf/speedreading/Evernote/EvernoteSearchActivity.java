/*
 * Runs one full-text note search for the term passed in the intent and lists the matches. Picking
 * a match fetches it through the inherited loadNote, whose callback returns the note as this
 * activity's result and finishes it. Results arrive in NotesMetadataCallback, which fills results
 * and adapter and attaches the adapter to listView. The menu turns the search item into a close
 * button.
 */
package elsaro.wolf.speedreading.Evernote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import elsaro.wolf.speedreading.R;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;

public class EvernoteSearchActivity extends EvernoteActivity {

	ListView listView;

	String searchTerm;

	protected ListAdapter adapter;
	protected ArrayList results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evernote_list);

		// get search term from intent
		searchTerm = getIntent().getStringExtra("searchTerm");
		// searchTerm is set here, before searchNotes reads it at the end of onCreate.
		setTitle(getString(R.string.search_for) + searchTerm);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		listView = (ListView) findViewById(R.id.elist);
		listView.setOnItemClickListener(new SearchItemClickListener(this));
		
		searchNotes();
    }
	
	private void searchNotes() {
		NoteFilter filter = new NoteFilter();
		filter.setOrder(NoteSortOrder.UPDATED.getValue());
		// The term is sent as the service's search words, and results come newest-updated first.
		filter.setWords(searchTerm);

		// make sure the search result contains the title and update time of the note
		NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
		spec.setIncludeTitle(true);
		spec.setIncludeUpdated(true);

		NotesMetadataCallback callback = new NotesMetadataCallback(this);
		try {
			// Asks for at most 999 matches from offset 0. Only client creation is caught here;
			// request failures reach the callback's onException.
			session.getClientFactory().createNoteStoreClient().findNotesMetadata(filter, 0, 999, spec, callback);
		} catch (TTransportException e) {
			showErrorDialog("Error creating notestore", e.getMessage(), true);
			e.printStackTrace();
		}
	}

	/**
	 * Called by NotesMetadataCallback, which passes results as both the superclass's list and the
	 * rows getView reads.
	 */
	final ListAdapter createAdapter(ArrayList notes, Context context) {

		return new SearchResultAdapter(this, context, R.layout.library_list, notes,
				notes, context);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.evernote_search, menu);

		MenuItem search = menu.findItem(R.id.esearch);
		// The search icon becomes a cancel icon, and a click finishes this screen with no OK
		// result, so the list activity loads nothing.
		search.setIcon(R.drawable.ic_action_navigation_cancel);
		search.setOnMenuItemClickListener(new CloseMenuItemListener(this));
		
		return super.onCreateOptionsMenu(menu);
	}

}
