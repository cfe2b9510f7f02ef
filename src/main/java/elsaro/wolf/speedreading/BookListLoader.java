/*
 * Scans the Kindle app's folder in external storage for books, sorts them and offers them in a
 * selection dialog. The constructor scans at once, so books and adapter are ready before
 * showBookDialog is called. scanBooks walks subfolders recursively and builds a BookEntry for each
 * accepted file. BookEntry reads and advances kfxCounter, so KFX numbering follows scan order.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

class BookListLoader
{
    ArrayList books;
    private ListAdapter adapter;
    final MainActivity activity;
	int kfxCounter;
    private File kindleDir;
    private Context context;
    
    BookListLoader(MainActivity activity, Context context)
    {
		super();
        this.activity = activity;
		this.kfxCounter = 1;
        this.context = context;

		this.kindleDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.amazon.kindle/files");
		if (this.kindleDir != null)
			reloadBooks();
    }

    private ArrayList scanBooks(File dir)
	{
        ArrayList result;
        result = new ArrayList();

		String[] directories = null;
		String[] files = null;
        // A missing folder leaves both arrays null, and the scan of that folder yields an empty
        // list.
        if (dir.exists())
		{
			KindleDirectoryFilter directoryFilter = new KindleDirectoryFilter(this);
			KindleFileFilter fileFilter = new KindleFileFilter(this);
			directories = dir.list(directoryFilter);
			files = dir.list(fileFilter);
		}
        
        if (directories == null)
			directories = new String[0];
		if (files == null)
			files = new String[0];
		else if (files.length > 0 && files[0].endsWith(".kfx"))
		{
			// Only the first .kfx file of a folder is listed
			String filePath = files[0];
			files = new String[1];
			files[0] = filePath;
		}
        
        for (String item : directories)
			result.addAll(scanBooks(new File(dir, item)));
        
        for (String item : files)
		{
			// A file whose entry cannot be built, for example because MobiFile throws an
			// IOException, is left out without notice.
			try
			{
                result.add(new BookEntry(this, new File(dir, item)));
			}
			catch (Exception e)
			{
            }
		}
        
        return result;
    }

    private void reloadBooks()
	{
        this.books = scanBooks(this.kindleDir);
        // The adapter wraps this sorted list itself, so dialog positions are indices into books.
        Collections.sort(this.books, new BookComparator(this));
        this.adapter = new BookListAdapter(this, this.context, this.books);
    }

    public void showBookDialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Nothing is shown while books is null. The dialog is shown, and stored in currentDialog,
        // only while the activity is visible.
        if (this.books != null)
		{
            builder.setTitle(this.activity.getString(R.string.myKindle));
            builder.setAdapter(this.adapter, new BookClickListener(this));
            builder.setNegativeButton(R.string.cancel, new BookListCancelListener(this));
            if (this.activity.activityVisible)
			{
                AlertDialog dialog = builder.show();
                this.activity.currentDialog = dialog;
            }
        }
    }
	
}
