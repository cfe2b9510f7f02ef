/*
 * Accepts a file name when its lowercase form in the default locale ends with any of the given
 * extensions, so "Book.TXT" matches ".txt". Extensions must already be lowercase, and an empty
 * array accepts nothing.
 */
package elsaro.wolf.speedreading;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

class ExtensionFilter implements FilenameFilter{

	final FileBrowser browser;
	private final String[] extensions;
	ExtensionFilter(FileBrowser browser, String[] extensions){
		this.browser = browser;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File dir, String filename){
		boolean accept = false;
		for(final String ext: extensions){
			accept = accept || filename.toLowerCase(Locale.getDefault()).endsWith(ext);
		}
		return accept;
	}
}
