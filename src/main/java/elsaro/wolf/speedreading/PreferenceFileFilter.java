/*
 * Selects the preset files: only names that start with the same elsaro.wolf.preference. prefix
 * used when presets are saved, loaded and deleted.
 */
package elsaro.wolf.speedreading;

import java.io.File;
import java.io.FilenameFilter;

final class PreferenceFileFilter implements FilenameFilter{
	final MainActivity activity;
	PreferenceFileFilter(final MainActivity activity){
		this.activity = activity;
	}
	@Override
	public boolean accept(File dir, String name){
		return name.startsWith("elsaro.wolf.preference.");
	}
}
