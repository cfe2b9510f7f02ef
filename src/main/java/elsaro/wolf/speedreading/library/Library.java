/*
 * Activity that lists saved reading positions and bookmarks from LibraryDatabase. The full list is
 * held in bookmarks, and the adapter shows a filtered subset with two flags. That subset is sorted
 * by name or by date, and the sort choice is kept in shared preferences. Long presses open
 * per-entry dialogs for details, rename, delete and cache removal. Bookmarks go to and from Drive
 * as a line-based text format. Picking an entry writes its position into preferences and returns
 * its path to the caller as the activity result.
 */
package elsaro.wolf.speedreading.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import elsaro.wolf.speedreading.R;
import elsaro.wolf.speedreading.MainActivity;
import elsaro.wolf.speedreading.ExceptionFormatter;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;

public class Library extends ActionBarActivity {

	/**
	 * Opened in onCreate and onStart and closed in onStop; listener classes in this package also
	 * use it directly.
	 */
	LibraryDatabase store;
	/**
	 * Holds only the filtered, sorted subset of bookmarks, so adapter positions are not indexes
	 * into bookmarks. refreshList replaces it with a new adapter.
	 */
	LibraryAdapter adapter;
	private Menu menu;

	private ListView listView;
	/**
	 * Mirrors the "SortByName" preference; sortByName() and sortByTime() update both together.
	 */
	private boolean sortByName;
	private SharedPreferences prefs;

	private EasyTracker tracker;

	/**
	 * Full, unfiltered list of Book entries from the store. Filtering, path resolution and the
	 * upload text all read it.
	 */
	ArrayList bookmarks;
	private String logTag = "Elsaro Speed Reading Library";

	/**
	 * These two filter flags are not persisted, so each new activity starts with both kinds of
	 * entry shown.
	 */
	private boolean showBookmarks = true;
	private boolean showLastPosition = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(logTag, "Library onCreate!");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);

		// This preferences file holds the sort choice, the GoogleLogin flag and per-path keys such
		// as path+"Page" that openBook writes.
		prefs = this.getSharedPreferences("Paragraph", MODE_PRIVATE);
		loadSortPreference();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		tracker = EasyTracker.getInstance(this);
		tracker.activityStart(this);

		// The store is opened before refreshList because loadBookmarks reads from it. onStop
		// closes it again and onStart reopens it.
		store = new LibraryDatabase(this);
		store.open();

		refreshList();
	}

	/**
	 * Reloads from the store, builds a fresh adapter on the filtered list and applies the current
	 * sort before attaching it. It needs the store to be open.
	 */
	final void refreshList() {
		bookmarks = loadBookmarks();
		adapter = new LibraryAdapter(this, this, getFilteredBookmarks());

		if (sortByName) {
			sortByName();
		} else {
			sortByTime();
		}

		listView = (ListView) findViewById(R.id.libraryListView);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new BookmarkLongClickListener(this));
		listView.setOnItemClickListener(new LibraryItemClickListener(this));
		listView.setLongClickable(true);
	}


	private ArrayList loadBookmarks() {
		return store.getAllBooks();
	}

	private void loadSortPreference() {
		// Defaults to true, so name order applies until the user picks time order.
		sortByName = prefs.getBoolean("SortByName", true);
	}

	/**
	 * Unknown types fall back to the text icon. Web and HTML share an icon, and so do 10 and 11.
	 */
	public int getIconForType(int type) {
		int id = R.drawable.ic_text_file_icon;
		switch (type) {
		case MainActivity.TYPE_WEB:
			id = R.drawable.ic_html_icon;
			break;
		case 12:
			id = R.drawable.ic_evernote_small;
			break;
		case MainActivity.TYPE_PDF:
			id = R.drawable.ic_pdf_icon;
			break;
		case MainActivity.TYPE_EPUB:
			id = R.drawable.ic_epubzip;
			break;
		case MainActivity.TYPE_HTML:
			id = R.drawable.ic_html_icon;
			break;
		case MainActivity.TYPE_FB2:
			id = R.drawable.ic_fb2icon;
			break;
		case MainActivity.TYPE_KINDLE:
			id = R.drawable.ic_kindle;
			break;
		case 10:
			id = R.drawable.ic_word_icon;
			break;
		case 11:
			id = R.drawable.ic_word_icon;
			break;
		}
		return id;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.library, menu);
		this.menu = menu;
		menu.findItem(R.id.LibrarySetting).getIcon().setColorFilter(null);
		// The check marks start from the fields, so they match the filters already applied.
		menu.findItem(R.id.menuMyBookmarks).setChecked(showBookmarks);
		menu.findItem(R.id.menuLastPosition).setChecked(showLastPosition);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.syncFromCloud:
			syncFromCloud();
			break;

		case R.id.syncToCloud:
			syncToCloud();
			break;

		case R.id.menuLibrarySortName:
			// Re-sorts only when the order actually changes; picking the current order just logs
			// the event.
			if (sortByName == false) {
				sortByName();
			}
			trackEvent("Library", "Menu", "Sort by Name", null);
			break;

		case R.id.menuLibrarySortTime:
			if (sortByName == true) {
				sortByTime();
			}
			trackEvent("Library", "Menu", "Sort by Time", null);
			break;

		case R.id.menuLastPosition:
			// Options-menu checkable items are not toggled by the platform, so the check mark is
			// flipped here before its new state is applied.
			item.setChecked(item.isChecked() ? false : true);
			setShowLastPosition(item.isChecked());
			break;

		case R.id.menuMyBookmarks:
			item.setChecked(item.isChecked() ? false : true);
			setShowBookmarks(item.isChecked());
			break;

		case R.id.menuLibraryDelete:
			deleteAll();
			break;

		case R.id.menuLibraryHelp:
			showHelp();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void syncFromCloud() {
		Toast.makeText(this, "Loading Bookmarks...", Toast.LENGTH_SHORT).show();
		new DriveBookmarkLoader(this).connectAndDownload();
		trackEvent("Library", "Menu", "Sync From Cloud", null);
	}

	/**
	 * Hands downloaded bookmark text to SyncBookmarksTask to process off the UI thread.
	 */
	public void runBackgroundTask(String dataString) {
		new SyncBookmarksTask(this, dataString).execute();
	}

	/**
	 * Writes every in-memory entry to the store, hidden ones included; the store must be open.
	 */
	protected void saveBookmarks() {
		for (Book book : (ArrayList<Book>) bookmarks) {
			store.saveBook(book);
		}
	}

	/**
	 * Any bad line count or field makes this throw an IOException, so a malformed download yields
	 * no partial list.
	 */
	protected ArrayList parseBookmarks(String downloadedText) throws IOException {
		String[] bookDetails = downloadedText.split("\n");
		ArrayList newBookmarks = new ArrayList();

		// one header line, then 14 lines per record
		if (bookDetails.length % 14 != 1)
			throw new IOException("Bookmark Format Error!");

		try {
			for (int i = 0; i < bookDetails.length / 14; i++) {
				Book book = new Book();
				book.setName(bookDetails[14 * i + 1]);
				// Maps the uploaded file reference back to a local path by matching against the
				// current entries.
				book.setPath(resolvePath(bookDetails[14 * i + 1],
						bookDetails[14 * i + 2]));
				// A non-numeric field throws NumberFormatException here, which the catch turns
				// into an IOException.
				book.setType(Integer.valueOf(bookDetails[14 * i + 3]));
				book.setTotalChapter(Integer.valueOf(bookDetails[14 * i + 4]));
				book.setTitle(bookDetails[14 * i + 5]);
				book.setTotalPara(Integer.valueOf(bookDetails[14 * i + 6]));
				book.setParagraph(bookDetails[14 * i + 7]);
				book.setProgress(Double.valueOf(bookDetails[14 * i + 8]));
				// The date travels as milliseconds since the epoch.
				book.setDate(new Date(Long.valueOf(bookDetails[14 * i + 9])));
				book.setBookmark(bookDetails[14 * i + 10]);
				book.setPage(Integer.valueOf(bookDetails[14 * i + 11]));
				book.setPara(Integer.valueOf(bookDetails[14 * i + 12]));
				book.setPos(Integer.valueOf(bookDetails[14 * i + 13]));
				newBookmarks.add(book);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Bookmark Format Error!\n" + e.getMessage());
		}
		return newBookmarks;
	}

	/**
	 * Paths starting with "http" or "evernote:" are kept as is. Otherwise the path is taken from a
	 * current entry with the same file name and name. With no match the result is "!!" plus the
	 * separator plus the name, e.g. "book.epub" becomes "!!/book.epub" on Android.
	 */
	private String resolvePath(String name, String filepath) {
		if (filepath.startsWith("http") || filepath.startsWith("evernote:"))
			return filepath;
		for (Book book : (ArrayList<Book>) bookmarks) {
			if (book.getFileName().equals(filepath)
					&& book.getName().equals(name))
				return book.getPath();
		}
		return "!!" + File.separator + filepath;
	}

	private void syncToCloud() {
		Toast.makeText(this, "Uploading Bookmarks...", Toast.LENGTH_SHORT)
				.show();
		new DriveBookmarkUploader(this, serializeBookmarks()).connectAndUpload();
		trackEvent("Library", "Menu", "Sync To Cloud", null);
	}

	/**
	 * Produces the format parseBookmarks reads: one header line, then each book's toText followed
	 * by a "##" line. A round trip only works if toText yields exactly 13 newline-terminated
	 * lines.
	 */
	private String serializeBookmarks() {
		String text = "##DO NOT MODIFY THIS FILE##\n";
		for (int i = 0; i < bookmarks.size(); i++) {
			text += ((Book) bookmarks.get(i)).toText();
			text += "##\n";
		}
		return text;
	}

	@Override
	protected void onPause() {
		Log.d(logTag, "Library onPause!");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(logTag, "Library onResume!");
		super.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		Log.d(logTag, "Library onStart!");
		super.onStart();
		// Reopens the store that onStop closed when the activity returns from the background.
		store.open();

		Thread.UncaughtExceptionHandler u = Thread.getDefaultUncaughtExceptionHandler();
		// When Analytics' crash reporter is installed, ExceptionFormatter is swapped in as its
		// parser.
		if (u instanceof ExceptionReporter)
			((ExceptionReporter) u).setExceptionParser(new ExceptionFormatter());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Drawable d = getResources().getDrawable(R.drawable.ic_launcher);
			d.setColorFilter(null);
			getSupportActionBar().setIcon(d);
		} else {
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	protected void onStop() {
		Log.d(logTag, "Library onStop!");
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
		setResult(RESULT_CANCELED, new Intent());
		// After this, code touching the store must reopen it first, as DeleteAllListener does.
		store.close();
	}

	// The Back button of activity_library: leaves without a pick (RESULT_CANCELED).
	public void back(View view) {
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The hardware Menu key opens the LibrarySetting menu; this needs onCreateOptionsMenu
			// to have stored menu first.
			menu.performIdentifierAction(R.id.LibrarySetting, Menu.FLAG_PERFORM_NO_CLOSE);
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	private void showHelp() {
		trackEvent("Library", "Menu", "Help", null);

		// Shows the bundled library.html help page; WebViewBackKeyListener handles keys pressed
		// inside the page.
		WebView wv = new WebView(this);
		wv.setClickable(true);
		wv.loadUrl("file:///android_asset/library.html");
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setSupportZoom(true);
		wv.setOnKeyListener(new WebViewBackKeyListener(this, wv));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.libraryhelp));
		builder.setView(wv);
		builder.setPositiveButton(getString(R.string.ok), null);
		// With cancelling off, only the OK button closes the help dialog.
		builder.setCancelable(false);

		fitDialogWidth(builder.show());
	}

	/**
	 * Stretches a dialog that is already shown to full screen width by copying its window
	 * attributes and overriding only the width.
	 */
	private void fitDialogWidth(AlertDialog ad) {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(ad.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		ad.getWindow().setAttributes(lp);
	}
	
	/**
	 * An entry counts as a bookmark when its bookmark text is non-empty. Plain entries get Detail,
	 * Rename and Delete; bookmarks get Detail, Rename title, Rename bookmark and Delete.
	 * BookOptionsListener receives !isBookmark to map the shifted option indexes.
	 */
	void showItemMenu(final int position) {
		final int bookId = getBookmark(position).getId();
		final boolean isBookmark = !getBookmark(position).getBookmark().equals("");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item);
		optionsAdapter.add(getString(R.string.detail));

		if (!isBookmark)
			optionsAdapter.add(getString(R.string.rename));
		else {
			optionsAdapter.add(getString(R.string.rename_title));
			optionsAdapter.add(getString(R.string.rename_bookmark));
		}

		optionsAdapter.add(getString(R.string.delete));
		builder.setNegativeButton(getString(R.string.cancel),
				new DismissDialogListener(this));
		builder.setAdapter(optionsAdapter, new BookOptionsListener(this, !isBookmark,
				position, bookId));
		builder.show();
	}

	protected void confirmDelete(final int position, final int bookId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Library.this);
		builder.setTitle(getString(R.string.deleteq));
		builder.setIcon(R.drawable.ic_warning);
		builder.setPositiveButton(R.string.yes,
				new DeleteBookListener(this, bookId, position));
		builder.setNegativeButton(R.string.cancel,
				new CancelDialogListener(this));
		AlertDialog ad = builder.create();
		ad.show();

		trackEvent("Library", "Option", "Delete", null);
	}

	/**
	 * Mode 0 edits the book name and any other mode edits the bookmark text. RenameBookListener
	 * applies the change when OK is pressed.
	 */
	protected void showRenameDialog(final int position, int bookId, int mode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText txt = new EditText(this);

		if (mode == 0) {
			builder.setTitle(R.string.rename_title);
			txt.setText(((Book) adapter.getItem(position)).getName());
		} else {
			builder.setTitle(R.string.rename_bookmark);
			txt.setText(((Book) adapter.getItem(position)).getBookmark());
		}

		txt.requestFocus();
		// Selecting the whole prefilled text means typing replaces it rather than appending.
		txt.selectAll();
		builder.setView(txt);
		builder.setPositiveButton(R.string.ok, new RenameBookListener(this,
				txt, position, mode, bookId));
		builder.setNegativeButton(R.string.cancel,
				new RenameCancelListener(this));

		AlertDialog ad = builder.create();
		ad.show();

		trackEvent("Library", "Option", "Rename", null);
	}

	protected void showDetails(int position, int bookId) {
		Book book = getBookmark(position);
		String path = book.getPath();
		int page = book.getPage();
		int para = book.getPara();

		// A stored value of -1 means the row has no page, so the value saved in preferences for
		// this path is used, or 0 if none.
		if (page == -1)
			page = prefs.getInt(path + "Page", 0);

		if (para == -1)
			para = prefs.getInt(path + "Para", 0);

		View view = View.inflate(new ContextThemeWrapper(this,
				R.style.AppBaseTheme), R.layout.book_detail, null);
		TextView textChapter = (TextView) view.findViewById(R.id.detailChapter);
		TextView textChapterText = (TextView) view
				.findViewById(R.id.detailChapterText);
		TextView textPara = (TextView) view.findViewById(R.id.detailParagraph);
		TextView textParaText = (TextView) view
				.findViewById(R.id.detailParagraphText);
		TextView textPath = (TextView) view.findViewById(R.id.detailFilepath);
		CheckBox cachedBox = (CheckBox) view.findViewById(R.id.checkBoxCached);

		// When isFinished is true, the file name and the file-not-found text are shown instead of
		// the full path.
		if (book.isFinished())
			textPath.setText(book.getFileName() + "\n"
					+ getString(R.string.file_not_found));
		else
			textPath.setText(book.getPath());

		textParaText.setText(book.getParagraph());
		// Positions are zero-based but shown one-based: para 4 displays as paragraph 5 of the
		// total.
		textPara.setText(getString(R.string.paragraph_of, para + 1,
				book.getTotalPara()));

		// The cache checkbox only reports whether a cache file exists; only cache-supporting types
		// show it.
		if (supportsCache(book)) {
			cachedBox.setVisibility(View.VISIBLE);
			cachedBox.setChecked(hasCache(book));
		} else {
			cachedBox.setVisibility(View.GONE);
		}

		// The chapter line appears only for books with more than one chapter. PDF counts pages,
		// and web and HTML count sections.
		if (book.getTotalChapter() > 1) {
			if (book.getType() == MainActivity.TYPE_PDF)
				textChapter.setText(getString(R.string.page_of, page + 1,
						book.getTotalChapter()));
			else if (book.getType() == MainActivity.TYPE_WEB || book.getType() == MainActivity.TYPE_HTML)
				textChapter.setText(getString(R.string.section_of, page + 1,
						book.getTotalChapter()));
			else
				textChapter.setText(getString(R.string.chapter_of, page + 1,
						book.getTotalChapter()));

			if (!book.getTitle().equals(""))
				textChapterText.setText(book.getTitle());
			else
				textChapterText.setVisibility(View.GONE);
		} else {
			textChapter.setVisibility(View.GONE);
			textChapterText.setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(getIconForType(book.getType()));
		builder.setTitle(book.getName());
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, null);
		// The Delete Cache button appears only when a cache file exists for this path.
		if (hasCache(book))
			builder.setNegativeButton("Delete Cache", new DeleteCacheListener(
					this, book));
		builder.create().show();

		trackEvent("Library", "Option", "Details", null);
	}

	private void deleteAll() {
		// Counts the visible entries only, so with every entry filtered out no dialog appears.
		if (adapter.getCount() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.deleteall));
			builder.setMessage(getString(R.string.are_you_sure2));
			builder.setIcon(R.drawable.ic_warning);
			builder.setPositiveButton(R.string.yes,
					new DeleteAllListener(this));
			builder.setNegativeButton(R.string.cancel,
					new DeleteAllCancelListener(this));

			AlertDialog ad = builder.create();
			ad.show();

			trackEvent("Library", "Menu", "Delete All Records", null);
		}
	}

	/**
	 * Persists the choice and sorts the visible entries newest first.
	 */
	private void sortByTime() {
		prefs.edit().putBoolean("SortByName", false).commit();
		sortByName = false;
		adapter.sort(new DateComparator(this));
		adapter.notifyDataSetChanged();
	}

	private void sortByName() {
		prefs.edit().putBoolean("SortByName", true).commit();
		sortByName = true;

		// The collator for the default locale is passed to NameComparator so names sort by that
		// locale's rules.
		Collator instance = Collator.getInstance();
		adapter.sort(new NameComparator(this, instance));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the adapter contents from the full list under the new filter, then reapplies the
	 * current sort. Only turning the filter on logs an event, with the visible count as its value.
	 */
	private void setShowBookmarks(boolean b) {
		this.showBookmarks = b;

		ArrayList books = getFilteredBookmarks();
		adapter.clear();
		for (int i = 0; i < books.size(); i++) {
			adapter.add(books.get(i));
		}

		if (sortByName) {
			sortByName();
		} else {
			sortByTime();
		}
		if (b)
			trackEvent("Library", "Menu", "Show My Bookmark",
					Long.valueOf(books.size()));
	}

	/**
	 * Same steps as setShowBookmarks, for the last-position filter.
	 */
	private void setShowLastPosition(boolean b) {
		this.showLastPosition = b;

		ArrayList books = getFilteredBookmarks();
		adapter.clear();
		for (int i = 0; i < books.size(); i++) {
			adapter.add(books.get(i));
		}
		if (sortByName)
			sortByName();
		else
			sortByTime();
		if (b)
			trackEvent("Library", "Menu", "Show Last Position",
					Long.valueOf(books.size()));
	}

	/**
	 * Copies the entry's page, paragraph and position into preferences, skipping any that are -1,
	 * e.g. page 3 of "/sd/a.pdf" goes under key "/sd/a.pdfPage". It then returns the path, cache
	 * flag and name with RESULT_OK and finishes.
	 */
	void openBook(Book book, boolean useCache) {
		String path = book.getPath();

		if (book.getPage() != -1)
			prefs.edit().putInt(path + "Page", book.getPage()).commit();

		if (book.getPara() != -1)
			prefs.edit().putInt(path + "Para", book.getPara()).commit();

		if (book.getPos() != -1)
			prefs.edit().putInt(path + "Pos", book.getPos()).commit();

		prefs.edit().putBoolean(path + "Empty", false).commit();

		System.out.println("Library:" + path + ":"
				+ prefs.getInt(path + "Page", 0) + ":"
				+ prefs.getInt(path + "Para", 0) + ":"
				+ prefs.getInt(path + "Pos", 0));

		Intent it = new Intent();
		it.putExtra("result", path);
		it.putExtra("cache", useCache);
		it.putExtra("title", book.getName());
		setResult(RESULT_OK, it);
		finish();
	}

	Book getBookmark(int position) {
		// Position indexes the visible, sorted list, not bookmarks.
		return (Book) listView.getAdapter().getItem(position);
	}

	/**
	 * Checks the app's files directory for the cache name built from the path, e.g.
	 * "/sdcard/a.pdf" looks for "_sdcard_a.pdf".
	 */
	boolean hasCache(Book book) {
		String path = book.getPath();
		return getBaseContext().getFileStreamPath(path.replaceAll("/", "_"))
				.exists();
	}

	/**
	 * Only PDF, ePub and Kindle books show the cache checkbox.
	 */
	private boolean supportsCache(Book book) {
		return (book.getType() == MainActivity.TYPE_PDF || book.getType() == MainActivity.TYPE_EPUB || book.getType() == MainActivity.TYPE_KINDLE);
	}

	private void trackEvent(final String category, final String action,
			final String opt_label, Long value) {
		tracker.send(MapBuilder.createEvent(category, action, opt_label, value).build());
	}

	public void showToast(final String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Empty bookmark text marks a last-position entry, and any other text marks a bookmark; each
	 * entry passes at most one test, so none is added twice. The order of bookmarks is kept, and
	 * with both flags off the result is empty.
	 */
	public ArrayList getFilteredBookmarks() {
		System.out.println(bookmarks.size() + ":" + showBookmarks + ":"
				+ showLastPosition);

		ArrayList filteredBookmarks = new ArrayList();

		for (int i = 0; i < bookmarks.size(); i++) {
			if (((Book) bookmarks.get(i)).getBookmark().equals("")
					&& showLastPosition == true) {
				System.out.println("ID Last Pos = " + i);
				filteredBookmarks.add(bookmarks.get(i));
			}
			if (!((Book) bookmarks.get(i)).getBookmark().equals("")
					&& showBookmarks == true) {
				System.out.println("ID Bookmark = " + i);
				filteredBookmarks.add(bookmarks.get(i));
			}
		}
		return filteredBookmarks;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful result for request 333, the download is retried and the login flag is
		// recorded.
		if (requestCode == 333
				&& resultCode == RESULT_OK) {
			prefs.edit().putBoolean("GoogleLogin", true).commit();
			System.out.println("I reconnect from SyncFrom");
			new DriveBookmarkLoader(this).connectAndDownload();
		}
		// Request 444 does the same for upload, serializing the current list again.
		if (requestCode == 444
				&& resultCode == RESULT_OK) {
			prefs.edit().putBoolean("GoogleLogin", true).commit();
			System.out.println("I reconnect from SyncTo");
			new DriveBookmarkUploader(this, serializeBookmarks())
					.connectAndUpload();
		}
	}
}
