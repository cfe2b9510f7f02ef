/*
 * Filename filter that accepts a name only when that name inside the listed folder is a directory,
 * which is how loadDirectory lists subfolders.
 */
package elsaro.wolf.speedreading;

import java.io.File;
import java.io.FilenameFilter;

class DirectoryFilter implements FilenameFilter {

	final FileBrowser browser;

	DirectoryFilter(FileBrowser browser){
		this.browser = browser;
	}

	@Override
	public boolean accept(File dir, String filename){
		return new File(dir, filename).isDirectory();
	}
}
