/*
 * Accepts a file name in the Kindle folder scan when the activity reports it as a valid file type.
 */
package elsaro.wolf.speedreading;

import java.io.File;
import java.io.FilenameFilter;

class KindleFileFilter implements FilenameFilter {
	final BookListLoader owner;

	KindleFileFilter(BookListLoader owner) {
		super();
		this.owner = owner;
	}

	public boolean accept(File dir, String filename) {
		return owner.activity.validFileType(filename);
	}
}
