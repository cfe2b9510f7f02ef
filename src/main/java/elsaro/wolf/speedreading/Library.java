/*
 * Activity that lists saved reading records, lets the user sort and edit them, and returns the
 * chosen record's path to its caller. onCreate opens a LibraryDatabase, loads every Book into
 * MyLibraryArrayAdapter and sorts the list in the order remembered in the "Paragraph" preferences.
 * A tap copies the record's saved page, paragraph and position into those preferences under keys
 * that start with the file path, then finishes with RESULT_OK. A long press opens detail, rename
 * and delete dialogs, which update both the database and the adapter's Book objects, so the list
 * refreshes without a reload.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import elsaro.wolf.speedreading.library.Book;
import elsaro.wolf.speedreading.library.LibraryDatabase;
import com.google.analytics.tracking.android.ExceptionReporter;

import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;

public class Library extends ActionBarActivity {
	private String TAG = "Elsaro Speed Reading";
	
	private ListView listView;
	private LibraryDatabase libraryOperations;
	private MyLibraryArrayAdapter adapter;
	private SharedPreferences prefs;
	/**
	 * Mirrors the "SortByName" preference; the menu handlers compare against it so that choosing
	 * the current order does not sort again.
	 */
	private boolean sortName;
	/**
	 * Kept from onCreateOptionsMenu so that onKeyUp can trigger the settings item; it stays null
	 * until the menu is created.
	 */
	private Menu mainMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Library onCreate!");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);
		prefs = this.getSharedPreferences("Paragraph", MODE_PRIVATE);

		setOptionPreference();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		libraryOperations = new LibraryDatabase(this);
		libraryOperations.open();

		setUpList();
	}

	private void setUpList() {
		// getView reads the same list that the ArrayAdapter sorts and removes from, so ListView
		// positions always index the current sorted order.
		adapter = new MyLibraryArrayAdapter(this, getListFromDatabase());
		// Both sort methods also write the preference, so the stored order is committed again on
		// every start.
		if(sortName) {
			sortByName();
		}
		else {
			sortByTime();
		}

		listView = (ListView) findViewById(R.id.libraryListView);
		listView.setAdapter(adapter);

		@SuppressWarnings("rawtypes")
		AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,View v, final int index, long id) {
				optionDialog(index);
				return true;
			}
		};

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// getBookfromPos reads through listView's adapter, which is the adapter set above.
				loadRecord(getBookfromPos(position));
			}

		});
	
		listView.setOnItemLongClickListener(mLongClickListener);
		listView.setLongClickable(true);
	}

	private ArrayList<Book> getListFromDatabase() {
		ArrayList<Book> list = libraryOperations.getAllBooks();
		return list;
	}

	private void setOptionPreference() {
		// The default is true, so on first run the list is in name order.
		sortName = prefs.getBoolean("SortByName", true);
	}

	/**
	 * Maps the MainActivity type constants to list icons. Web and HTML share the HTML icon, and
	 * any other value falls to the text-file icon.
	 */
	public int getImageFromType(int filetype) {
		int image = R.drawable.ic_text_file_icon;
		switch(filetype) {
		case MainActivity.TYPE_WEB:
			image = R.drawable.ic_html_icon;
			break;
		case MainActivity.TYPE_PDF:
			image = R.drawable.ic_pdf_icon;
			break;
		case MainActivity.TYPE_EPUB:
			image = R.drawable.ic_epubzip;
			break;
		case MainActivity.TYPE_HTML:
			image = R.drawable.ic_html_icon;
			break;
		case MainActivity.TYPE_FB2:
			image = R.drawable.ic_fb2icon;
			break;
		case MainActivity.TYPE_KINDLE:
			image = R.drawable.ic_kindle;
			break;
		default:
			image = R.drawable.ic_text_file_icon;
			break;
		}
		return image;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.library, menu);
		// This screen handles neither the filters nor the Google Drive sync of the shared menu.
		for (int id : new int[] {R.id.menuLastPosition, R.id.menuMyBookmarks, R.id.syncFromCloud, R.id.syncToCloud})
			menu.findItem(id).setVisible(false);
		mainMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menuLibrarySortName:
			if(!sortName) {
				sortByName();
			}
			break;
		case R.id.menuLibrarySortTime:
			if(sortName) {
				sortByTime();
			}
			break;
		case R.id.menuLibraryDelete:
			deleteAllRecords();
			break;
		case R.id.menuLibraryHelp:
			helpDialog();
			break;
		default:
			break;
		}
		// The base class is called for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "Library onPause!");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "Library onResume!");
		super.onResume();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "Library onStart!");
		super.onStart();
		// Analytics tracking is paired with activityStop in onStop. If the default
		// uncaught-exception handler is the analytics ExceptionReporter, its parser is swapped for
		// MainActivity's.
		EasyTracker.getInstance(this).activityStart(this);
		Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (myHandler instanceof ExceptionReporter) {
			ExceptionReporter exceptionReporter = (ExceptionReporter) myHandler;
			exceptionReporter.setExceptionParser(new MainActivity.AnalyticsExceptionParser());
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "Library onStop!");
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate, however the screen was left.
		libraryOperations.close();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The hardware menu key opens the settings item and keeps the menu open; other keys go
			// to the base class, and their result is returned.
			mainMenu.performIdentifierAction(R.id.LibrarySetting, Menu.FLAG_PERFORM_NO_CLOSE);
			break;
		default:
			ret = super.onKeyUp(keyCode, event);
			break;
		}
		return ret;
	}

	private void helpDialog() {
		TextView myMsg = new TextView(this);  
		myMsg.setMovementMethod(LinkMovementMethod.getInstance());  
		String helpString = "Load file from last read position!\n\n" +
				"Long press on file to see details, rename or delete record.\n\n" +
				"Clipboard and Shared Text: Please save as Text first.";
		myMsg.setTextSize(20);
		myMsg.setText(helpString);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(getString(R.string.libraryhelp));
		alert.setView(myMsg);
		alert.setPositiveButton(getString(R.string.ok), null);
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private void optionDialog(final int pos) {
		// The id and bookmark state are captured when the dialog opens. The item order depends on
		// them: with no bookmark it is detail, rename, delete; with a bookmark it is detail,
		// rename title, rename bookmark, delete. The which indexes below must match this order, so
		// which 2 means delete in the first case and rename bookmark in the second.
		final int id  = getBookfromPos(pos).getId();
		// The empty string is also the bookmark default that the database upgrade gives, so
		// migrated rows count as having no bookmark.
		final boolean noBookmark = getBookfromPos(pos).getBookmark().equals("");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.select_dialog_item);
		arrayAdapter.add(getString(R.string.detail));
		if(noBookmark) {
			arrayAdapter.add(getString(R.string.rename));
		}
		else {
			arrayAdapter.add(getString(R.string.rename_title));
			arrayAdapter.add(getString(R.string.rename_bookmark));
		}
		arrayAdapter.add(getString(R.string.delete));

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(noBookmark) {
					switch(which) { 
					case 0:
						detailDialog(pos, id);
						break;
					case 1:
						renameDialog(pos, id, 0);
						break;
					case 2:
						deleteDialog(pos, id);
						break;
					default :
						break;
					}
				}
				else {
					switch(which) { 
					case 0:
						detailDialog(pos, id);
						break;
					case 1:
						renameDialog(pos, id, 0);
						break;
					case 2:
						renameDialog(pos, id, 1);
						break;
					case 3:
						deleteDialog(pos, id);
						break;
					default :
						break;
					}
				}
			}
		});
		builder.show();
	}

	protected void deleteDialog(final int pos, final int id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.deleteq));
		alert.setIcon(R.drawable.ic_warning);
		alert.setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The row is deleted by id from the database and by position from the
						// adapter. Both values were captured when the option dialog opened.
						libraryOperations.deleteBook(id);
						adapter.remove(adapter.getItem(pos));
						adapter.notifyDataSetChanged();
					}
				});

		alert.setNegativeButton(R.string.cancel, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int whichButton) {
						// Canceled.
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	protected void renameDialog(final int pos, final int id, final int type) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);

		// A type of 0 edits the name; any other value edits the bookmark.
		if(type == 0) {
			alert.setTitle(R.string.rename_title);
			input.setText(adapter.getItem(pos).getName());
		}
		else {
			alert.setTitle(R.string.rename_bookmark);
			input.setText(adapter.getItem(pos).getBookmark());
		}

		input.requestFocus();
		input.selectAll();
		alert.setView(input);

		alert.setPositiveButton(R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String tempString = input.getText().toString();
						// Saves only when the text differs from the current value and is not
						// empty, so clearing the field changes nothing. The database and the
						// in-memory Book are both updated, but the list is not sorted again, so a
						// renamed book keeps its place until the next sort.
						if(!(type == 0 ? adapter.getItem(pos).getName() : adapter.getItem(pos).getBookmark()).equals(tempString)) {
							if(!tempString.equals("")) {
								if(type == 0) {
									libraryOperations.renameBook(tempString, id);
									adapter.getItem(pos).setName(tempString);
								}
								else {
									libraryOperations.updateBookmark(tempString, id);
									adapter.getItem(pos).setBookmark(tempString);
								}
								adapter.notifyDataSetChanged();
							}
						}
					}
				});

		alert.setNegativeButton(R.string.cancel, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int whichButton) {
						// Canceled.
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	protected void detailDialog(int pos, int id) {
		Book book = getBookfromPos(pos);
		String path = book.getPath();
		int page = book.getPage();
		int para = book.getPara();

		// fall back to the saved reading position
		if(page == -1) {
			page = prefs.getInt(path + "Page", 0);
		}
		if(para == -1) {
			para = prefs.getInt(path + "Para", 0);
		}

		// create views from layout resource
		View dialoglayout = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseTheme), R.layout.book_detail, null);
		TextView tVChapter = (TextView) dialoglayout.findViewById(R.id.detailChapter);
		TextView tVChapterText = (TextView) dialoglayout.findViewById(R.id.detailChapterText);
		TextView tVPara = (TextView) dialoglayout.findViewById(R.id.detailParagraph);
		TextView tVParaText = (TextView) dialoglayout.findViewById(R.id.detailParagraphText);
		TextView tVPath = (TextView) dialoglayout.findViewById(R.id.detailFilepath);
		
		tVPath.setText(book.getPath());
		tVParaText.setText(book.getParagraph());
		
		// Stored positions are zero-based and shown one-based: para 4 with 120 in total is
		// displayed as 5 of 120.
		tVPara.setText(getString(R.string.paragraph_of, para + 1, book.getTotalPara()));

		// The chapter line appears only for more than one chapter. PDF is labelled as pages,
		// web and HTML as sections, and all others as chapters.
		if(book.getTotalChapter() > 1) {
			if(book.getType() == MainActivity.TYPE_PDF) {
				tVChapter.setText(getString(R.string.page_of, page + 1, book.getTotalChapter()));
			}
			else if (book.getType() == MainActivity.TYPE_WEB || book.getType() == MainActivity.TYPE_HTML) {
				tVChapter.setText(getString(R.string.section_of, page + 1, book.getTotalChapter()));
			}
			else {
				tVChapter.setText(getString(R.string.chapter_of, page + 1, book.getTotalChapter()));
			}

			// An empty chapter title hides the title line and leaves only the chapter counter
			// visible.
			if(!book.getTitle().equals("")) {
				tVChapterText.setText(book.getTitle());
			}
			else {
				tVChapterText.setVisibility(View.GONE);
			}
		}
		else {
			tVChapter.setVisibility(View.GONE);
			tVChapterText.setVisibility(View.GONE);
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(getImageFromType(book.getType()));
		alert.setTitle(book.getName());
		
		// set the custom layout
		alert.setView(dialoglayout);
		alert.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = alert.create();

		dialog.show();
	}

	private void deleteAllRecords() {
		// With an empty list no dialog is shown.
		if(adapter.getCount() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.deleteall));
			alert.setMessage(getString(R.string.are_you_sure2));
			alert.setIcon(R.drawable.ic_warning);
			alert.setPositiveButton(R.string.yes, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							libraryOperations.deleteAllBooks();
							adapter.clear();
							adapter.notifyDataSetChanged();
						}
					});

			alert.setNegativeButton(R.string.cancel, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int whichButton) {
							// Canceled.
						}
					});
			AlertDialog dialog = alert.create();
			dialog.show();
		}
	}

	private void sortByTime() {
		prefs.edit().putBoolean("SortByName", false).commit();
		sortName = false;
		adapter.sort(new Comparator<Book>() {
			@Override
			public int compare(Book book1, Book book2) {
				// Comparing book2 to book1 reverses the natural date order, so the most recently
				// read book comes first.
				return book2.getDate().compareTo(book1.getDate());
			}
		});
		adapter.notifyDataSetChanged();
	}

	private void sortByName() {
		prefs.edit().putBoolean("SortByName", true).commit();
		sortName = true;
		// The Collator compares names by the rules of the default locale. Equal names fall back to
		// newest date first.
		final Collator col  = Collator.getInstance();
		adapter.sort(new Comparator<Book>() {
			@Override
			public int compare(Book book1, Book book2) {
				int temp = col.compare(book1.getName(), book2.getName());
				if(temp == 0) {
					temp = book2.getDate().compareTo(book1.getDate());
				}
				return temp;
			}
		});
		adapter.notifyDataSetChanged();
	}

	private void loadRecord(Book book) {
		String path = book.getPath();
		// A -1 field is skipped, which leaves any value already in the preferences for that path
		// untouched.
		if(book.getPage() != -1) {
			prefs.edit().putInt(path + "Page", book.getPage()).commit();	
		}
		if(book.getPara() != -1) {
			prefs.edit().putInt(path + "Para", book.getPara()).commit();	
		}
		if(book.getPos() != -1) {
			prefs.edit().putInt(path + "Pos", book.getPos()).commit();	
		}
		// The path plus "Empty" is set to false whether or not any position was copied.
		prefs.edit().putBoolean(path+"Empty", false).commit();

		Intent returnIntent = new Intent();
		// The caller receives the file path in the "result" extra.
		returnIntent.putExtra("result",path);
		setResult(RESULT_OK, returnIntent);        
		finish();
	}

	public class MyLibraryArrayAdapter extends ArrayAdapter<Book> {
		private final Context context;
		private final ArrayList<Book> books;

		public MyLibraryArrayAdapter(Context context, ArrayList<Book> items) {
			super(context, R.layout.library_list, items);
			this.context = context;
			this.books = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Book item = books.get(position);

			LayoutInflater inflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.library_list, parent, false);
			TextView tVName = (TextView) rowView.findViewById(R.id.libraryListFilename);
			TextView tVProgress = (TextView) rowView.findViewById(R.id.libraryListProgress);
			TextView tVDate = (TextView) rowView.findViewById(R.id.libraryListDate);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.libraryListIcon);
			ProgressBar bookProgress = (ProgressBar) rowView.findViewById(R.id.book_progress);

			DecimalFormat dFormat = new DecimalFormat("0.00");
			if(item.getBookmark().equals("")) {
				tVProgress.setText(getString(R.string.progress) + dFormat.format(item.getProgress()) + "%");
				bookProgress.setProgress((int) item.getProgress());
				tVDate.setText(getString(R.string.lastread) + DateFormat.getDateInstance().format(item.getDate()));	
			}
			else {
				tVProgress.setText(item.getBookmark());
				bookProgress.setProgress((int) item.getProgress());
				tVDate.setText(getString(R.string.bookmarked) + DateFormat.getDateInstance().format(item.getDate()));
			}

			tVName.setText(item.getName());
			imageView.setImageResource(getImageFromType(item.getType()));

			return rowView;
		}
	}

	public void back(View view) {
		Intent returnIntent = new Intent();     
		// Cancelling returns an intent with no extras.
		setResult(RESULT_CANCELED, returnIntent);        
		// onDestroy closes the database on every other way out as well.
		libraryOperations.close();
		finish();
	}

	private Book getBookfromPos(int pos) {
		// This only works after setUpList has set the adapter, and pos must be a current list
		// position.
		return (Book) listView.getAdapter().getItem(pos);
	}
}
