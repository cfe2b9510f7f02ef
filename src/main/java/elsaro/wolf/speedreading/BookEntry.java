/*
 * Builds one row of the Kindle list from a book file. The title and DRM flag come from MobiFile
 * when it parses the file, and otherwise from the file name or a numbered KFX label. The icon
 * follows the DRM flag.
 */
package elsaro.wolf.speedreading;

import elsaro.wolf.speedreading.mobi.MobiFile;

import java.io.File;
import java.io.IOException;

class BookEntry
{
    public int icon;
    public File file;
    public boolean drm;
    public String title;
    final BookListLoader owner;

    public BookEntry(BookListLoader loader, File book) throws IOException
    {
        MobiFile mobi;
        this.owner = loader;
        this.file = book;
        mobi = null;

		// KFX files are never parsed. An OutOfMemoryError from parsing other files is swallowed
		// and leaves mobi null, while an IOException goes to the caller.
		if (!book.getAbsolutePath().endsWith(".kfx")) {
			try {
				mobi = new MobiFile(this.file, null);
			} catch (OutOfMemoryError e) {
			}
		}

        if (mobi != null)
		{
            this.title = mobi.getTitle();
            this.drm = mobi.hasDrm();
        }
        else
		{
            this.title = this.file.getName();
			if (this.file.getAbsolutePath().endsWith(".kfx")) {
				// The number comes from the loader's shared counter, which starts at 1, so the
				// first KFX file seen in a scan is titled "KFX Kindle Book - 1".
				this.title = "KFX Kindle Book - " + Integer.toString(loader.kfxCounter);
				loader.kfxCounter++;
			}
            this.drm = false;
        }

        if (this.drm)
            this.icon = R.drawable.ic_drm;
        else
            this.icon = R.drawable.ic_kindle;
    }

}
