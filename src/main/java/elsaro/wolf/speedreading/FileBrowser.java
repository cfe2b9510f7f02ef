/*
 * Lists folders and readable book files on external storage, or the files inside a zip archive,
 * and shows them in an AlertDialog for picking a file or a folder to save into. The public
 * constructor resolves activity.subDir through setStartPath, then setExtensions builds the
 * ExtensionFilter and, once currentDir is set, loadDirectory fills entries; the private
 * constructor fills entries from loadZip instead. Both paths end in buildAdapter, which turns
 * entries into icon and label pairs for FileListAdapter. createDialog shows that list with click,
 * cancel and save listeners that hold this browser. setSelection records the picked entry,
 * extracting it to disk first in zip mode, and showSaveDialog asks for the name of a text file to
 * write into currentDir.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class FileBrowser {

	/**
	 * Row names in adapter order: "/.." first when shown, then sorted folders, then sorted
	 * matching files; in zip mode, the full paths of the archive's file entries.
	 */
	String[] entries;
	File currentDir;
	private ListAdapter adapter;
	final MainActivity activity;
	/**
	 * Single-row array prepended to entries to offer a step up to the parent folder.
	 */
	private final String[] parentPaths;
	private FilenameFilter extensionFilter;
	final String separator;
	final String externalPath;
	/**
	 * First segment of the external storage path, e.g. "/storage/emulated/0" gives "storage"; the
	 * path needs at least three segments or the substring calls throw.
	 */
	private final String rootName;
	private final String secondName;
	/**
	 * Compared with separator + rootName in loadDirectory: at that folder, or when empty, no "/.."
	 * row is added.
	 */
	String currentPath;
	String selectedPath;
	Context context;
	boolean chooseMode; // true = choose a file, false = choose a folder to save into
	/**
	 * When true, setSelection extracts the chosen entry from zipFile rather than using the name as
	 * it is.
	 */
	private boolean fromZip;
	/**
	 * Archive listed in zip mode; extractEntry opens it again and createDialog uses its name as
	 * the title for id 3000.
	 */
	private File zipFile;

	FileBrowser(MainActivity activity, Context context, boolean chooseMode) {

		this.activity = activity;
		parentPaths = new String[] { "/.." };
		separator = File.separator;
		externalPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// The leading separator is skipped, then cut at the next one: "/storage/emulated/0"
		// becomes "storage/emulated/0", indexOf gives 7, so rootName is "storage".
		rootName = externalPath.substring(1).substring(0,
				externalPath.substring(1).indexOf(separator));
		// Skips rootName plus both separators (7 + 2 = 9), leaving "emulated/0", cut at its
		// separator to give "emulated".
		secondName = externalPath
				.substring(rootName.length() + 2)
				.substring(
						0,
						externalPath.substring(rootName.length() + 2).indexOf(
								separator));
		this.context = context;
		this.chooseMode = chooseMode;
		fromZip = false;
		// currentPath is set before setStartPath because that method only overwrites it for an
		// empty or missing path.
		currentPath = activity.subDir;
		setStartPath(currentPath);
		// Runs after setStartPath, so currentDir is already set and setExtensions loads the first
		// listing.
		setExtensions(".txt", ".htm", ".html", ".pdf", ".epub", ".fb2",
				".fb2.zip", ".azw", ".azw3", ".mobi", ".prc", ".doc", ".docx",
				".zip", ".kfx");
		System.out.println("File Loader!" + externalPath + ":" + rootName + ":"
				+ secondName);
	}

	/**
	 * Zip mode leaves currentDir and currentPath null, so setExtensions skips loadDirectory and
	 * loadZip alone fills entries.
	 */
	private FileBrowser(MainActivity activity, Context context,
			boolean chooseMode, File zipFile) {
		this.activity = activity;
		parentPaths = new String[] { "/.." };
		separator = File.separator;
		externalPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		rootName = externalPath.substring(1).substring(0,
				externalPath.substring(1).indexOf(separator));
		secondName = externalPath
				.substring(rootName.length() + 2)
				.substring(
						0,
						externalPath.substring(rootName.length() + 2).indexOf(
								separator));
		this.context = context;
		this.chooseMode = chooseMode;
		fromZip = true;
		currentPath = null;
		this.zipFile = zipFile;
		setExtensions(".txt", ".htm", ".html", ".pdf", ".epub", ".fb2",
				".fb2.zip", ".azw", ".azw3", ".mobi", ".prc", ".doc", ".docx",
				".zip", ".kfx");

		loadZip(zipFile);
	}


	/**
	 * An empty argument keeps the previous filter; the reload only happens when a folder is set,
	 * so this can run before setStartPath.
	 */
	protected void setExtensions(String... extensions) {
		if (extensions.length != 0) {
			extensionFilter = new ExtensionFilter(this, extensions);
			if (currentDir != null)
				loadDirectory(currentDir, chooseMode);
		}
	}

	/**
	 * The chooseMode parameter shadows the field. Folders are listed in every mode, matching files
	 * only when choosing a file, and a missing path yields an empty list that still gets an
	 * adapter.
	 */
	private void loadDirectory(final File path, boolean chooseMode) {
		if (path.exists()) {
			String[] dirs = path.list(new DirectoryFilter(this));

			System.out.println("PList = " + path.list());

			System.out.println("AP =" + path.getAbsolutePath());

			// list() returns null when the folder can't be read; any such folder other than the
			// one above storage shows no subfolders.
			if (dirs != null)
				Arrays.sort(dirs, String.CASE_INSENSITIVE_ORDER);
			else {
				// the folder above the external storage can't be listed, so go back into the storage
				if (path.getAbsolutePath().equals(
						separator + rootName + separator + secondName)) {
					// After the recursive load the return keeps this call from building the
					// adapter a second time; currentPath is reset so the "/.." check sees the
					// storage path.
					currentDir = Environment.getExternalStorageDirectory();
					System.out.println("path: "
							+ Environment.getExternalStorageDirectory());
					currentPath = externalPath;

					loadDirectory(currentDir, chooseMode);
					return;
				}
				dirs = new String[0];
			}
			String[] files = new String[0];
			if (chooseMode) {
				files = path.list(extensionFilter);
				if (files != null) {
					Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
				} else {
					files = new String[0];
				}
			}
			// Folders come before files because concatArrays copies its first array first.
			entries = concatArrays(dirs, files);

			// currentPath must be non-null here; in zip mode this method is not reached.
			if (!(currentPath.equals(separator + rootName) || currentPath
					.isEmpty()))
				entries = concatArrays(parentPaths, entries);
		} else {
			entries = new String[0];
		}
		buildAdapter();
	}

	/**
	 * Directory entries are left out and file entries keep their full path inside the archive. On
	 * an IOException the names read so far are still sorted and listed, and errors while closing
	 * are ignored.
	 */
	private void loadZip(File file) {

		final ArrayList<String> zip_files = new ArrayList<String>();
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				// directories are not listed
				if (!entry.isDirectory()) {
					zip_files.add(entry.getName());
				}
			}
		} catch (IOException e) {
			activity.showAlert(this.activity.getString(R.string.error), "Error Opening Zip File", false);
			activity.logError(e, false);
		} finally {
			if (null != zip)
				try {
					zip.close();
				} catch (IOException e) {
				}
		}
		entries = new String[zip_files.size()];
		entries = zip_files.toArray(entries);
		Arrays.sort(entries, String.CASE_INSENSITIVE_ORDER);
		buildAdapter();

	}

	/**
	 * For each entry the lowercase suffix picks an icon and the label runs from after the last
	 * separator to the cut point. For "a/Story.fb2.zip", the fb2 branch moves lastDot from 11 to 7
	 * and the label is "Story". The ".fb2.zip" and Kindle tests come before ".zip", so those files
	 * don't get the plain zip icon.
	 */
	private void buildAdapter() {
		int resourceID = R.drawable.ic_folder_icon;
		final NamedValue[] names = new NamedValue[entries.length];
		String path;
		int lastSeparator;
		int lastDot;
		for (int i = 0; i < names.length; i++) {
			path = entries[i].toLowerCase(Locale.getDefault());
			lastDot = path.lastIndexOf('.');
			lastSeparator = path.lastIndexOf(separator);
			if (path.endsWith(".txt") || path.endsWith(".ttf")
					|| path.endsWith(".otf"))
				resourceID = R.drawable.ic_text_file_icon;
			else if (path.endsWith(".htm") || path.endsWith(".html"))
				resourceID = R.drawable.ic_html_icon;
			else if (path.endsWith(".pdf"))
				resourceID = R.drawable.ic_pdf_icon;
			else if (path.endsWith(".epub"))
				resourceID = R.drawable.ic_epubzip;
			else if (path.endsWith(".doc") || path.endsWith(".docx"))
				resourceID = R.drawable.ic_word_icon;
			else if (path.endsWith(".fb2") || path.endsWith(".fb2.zip")) {
				resourceID = R.drawable.ic_fb2icon;
				lastDot = path.lastIndexOf(".fb2");
			} else if (activity.isMobiFile(entries[i])) {
				resourceID = R.drawable.ic_kindle;
				lastDot = path.length();
			} else if (path.endsWith(".zip"))
				resourceID = R.drawable.ic_zip;
			else {
				resourceID = R.drawable.ic_folder_icon;
				// Names without a known type keep their full text, so a folder such as "v1.2" is
				// not cut at its dot.
				lastDot = path.length();
			}
			// When the last separator is not before the cut point the label starts at the
			// beginning of the entry.
			if (lastSeparator >= lastDot)
				lastSeparator = -1;
			if (lastDot < 0 || lastDot > path.length())
				lastDot = entries[i].length();
			// The pre-increment turns -1 into 0, so names without a separator start at their first
			// character.
			names[i] = new NamedValue(entries[i].substring(++lastSeparator,
					lastDot), resourceID);
		}

		adapter = createAdapter(names);

	}

	/**
	 * Id 1000 titles the folder dialog by mode, 2000 the font dialog, 3000 the zip dialog; other
	 * ids get no title. Ids 1000 and 2000 need currentDir set, and 3000 needs zipFile. With
	 * entries null a bare dialog is returned unshown; when activity.canShowDialogs is false
	 * nothing is shown and null is returned.
	 */
	protected Dialog createDialog(int id) {
		System.out.println("File Loader! CreateDialog +" + id);
		AlertDialog myDialog = null;
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if (entries == null)
			myDialog = b.create();
		else {
			if (id == 1000) {
				if (chooseMode)
					b.setTitle(activity.getString(R.string.choose_file_from,
							currentDir.getAbsolutePath()));
				else
					b.setTitle(activity.getString(R.string.save_file_to,
							currentDir.getAbsolutePath()));
			}

			if (id == 2000)
				b.setTitle(activity.getString(R.string.choose_font_from,
						currentDir.getAbsolutePath()));

			if (id == 3000)
				b.setTitle(activity.getString(R.string.choose_file_from,
						zipFile.getName()));

			b.setAdapter(adapter, new FileClickListener(this));
			b.setNegativeButton(R.string.cancel, new FileBrowserCancelListener(this));
			// Only the save-folder mode gets an OK button, which opens the file-name dialog.
			if (!chooseMode)
				b.setPositiveButton("OK", new SaveClickListener(this));

			if (activity.canShowDialogs)
				activity.currentDialog = myDialog = b.show();
		}
		return myDialog;
	}

	/**
	 * The same array is passed twice, so the adapter's row positions match its item count.
	 */
	private ListAdapter createAdapter(final NamedValue[] values) {
		return new FileListAdapter(this, activity, R.layout.file_list, values,
				values);
	}

	public void setSelection(String path) {
		if (!fromZip)
			selectedPath = path;
		else {
			// In zip mode selectedPath is just the extracted file's name and currentDir has moved
			// to its folder; it is "" when extraction fails or is refused.
			selectedPath = extractEntry(path);
		}
	}

	/**
	 * Writes the entry to Elsaro/Unzip/<entry folders>/<name> under external storage and points
	 * currentDir there.
	 */
	private String extractEntry(String path) {

		ZipFile zip = null;
		// Entry folders are rebuilt under the unzip folder, so "a/b/c.txt" is written as c.txt in
		// Elsaro/Unzip/a/b.
		int last = path.lastIndexOf(separator);
		String filename;
		final File unzipDir = new File(Environment.getExternalStorageDirectory(),
				"Elsaro" + separator + "Unzip");
		final File targetDir;
		if (last == -1) {
			targetDir = unzipDir;
			filename = path;
		} else {
			filename = path.substring(last + 1);
			targetDir = new File(Environment.getExternalStorageDirectory(),
					"Elsaro" + separator + "Unzip" + separator
							+ path.substring(0, last));
		}
		// Entry names that resolve outside the unzip folder, e.g. "../x.txt", return "" before any
		// folder is created or currentDir is changed.
		if (!isInsideDir(unzipDir, new File(targetDir, filename)))
			return "";
		currentDir = targetDir;
		if (!currentDir.exists())
			currentDir.mkdirs();
		File f = null;
		OutputStream os = null;
		try {
			zip = new ZipFile(zipFile);
			ZipEntry ze = zip.getEntry(path);
			InputStream is = zip.getInputStream(ze);
			byte[] bytes = new byte[is.available()];
			// a single read may return only part of the entry
			int offset = 0;
			int count;
			while (offset < bytes.length
					&& (count = is.read(bytes, offset, bytes.length - offset)) > 0)
				offset += count;
			f = new File(currentDir, filename);
			os = new FileOutputStream(f);
			os.write(bytes);
			is.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			activity.showAlert(activity.getString(R.string.error_loading,
					activity.getString(R.string.zip)), e.toString(),
							false);
			activity.logError(e, false);
			// the file was not written whole, so no name is returned
			f = null;
		} catch (OutOfMemoryError e) {
			// The buffer is allocated before f is assigned, so an OutOfMemoryError there leaves f
			// null and "" is returned.
			activity.showAlert(activity.getString(R.string.error),
					activity.getString(R.string.out_of_memory), false);
		} finally {
			// The archive and output stream are closed even after a failure, and errors from
			// closing are ignored.
			if (null != zip)
				try {
					zip.close();
				} catch (IOException e) {
				}
			if (null != os)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
		// Only the bare file name is returned; callers must join it with currentDir to get the
		// full path.
		return f == null ? "" : filename;

	}

	/**
	 * Canonical paths resolve ".." and links before comparing. Appending the separator means a
	 * sibling such as "Unzip2" doesn't pass for "Unzip" and the base folder itself doesn't count
	 * as inside; an IOException counts as outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			final String basePath = base.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A null path changes nothing. An empty path uses the relative "storage" folder and sets
	 * currentPath to separator + rootName, which hides the "/.." row.
	 */
	public void setStartPath(String path) {
		if (path != null) {
			try {
				if (path.isEmpty()) {
					currentDir = new File("storage", "");
					currentPath = separator + rootName;
				} else
					currentDir = new File(path);

				System.out.println("my file path = "
						+ currentDir.getAbsolutePath());
				// A missing folder falls back to external storage and saves that path as "SubDir"
				// in preferences.
				if (!currentDir.exists()) {
					currentDir = Environment.getExternalStorageDirectory();
					currentPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					activity.preferences.edit().putString("SubDir", externalPath)
					.commit();
				}
				currentDir.mkdirs();
				System.out.println("update path"
						+ currentDir.getAbsolutePath());
			} catch (Exception e) {
				activity.logError(e, false);
				activity.showAlert(context.getString(R.string.cannot_load_from_storage),
						"", false);
				// Leaving currentDir null makes setExtensions skip loading, so entries stays null
				// and createDialog builds a bare dialog.
				currentDir = null;
			}
		}
	}

	/**
	 * Elements of arr1 come first, followed by those of arr2; either array may be empty.
	 */
	private String[] concatArrays(String[] arr1, String[] arr2) {
		final int size1 = arr1.length;
		final int size2 = arr2.length;
		final String[] tmp = new String[size1 + size2];
		System.arraycopy(arr1, 0, tmp, 0, size1);
		System.arraycopy(arr2, 0, tmp, size1, size2);
		return tmp;
	}

	final void showSaveDialog() {
		// The fixed US locale keeps the default name's digits the same whatever the device
		// language is.
		final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.US).format(new Date());

		final DialogBuilder b = new DialogBuilder(activity);

		b.setTitle(R.string.save_file_as);

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		final EditText editText = new EditText(context);
		editText.setText("Text_" + timeStamp);
		editText.requestFocus();
		// The default name is selected so that typing replaces it.
		editText.selectAll();
		final TextView textView = new TextView(context);
		// ".txt" is a fixed label beside the field; SaveNameValidator appends it to the typed
		// name.
		textView.setText(".txt");
		layout.addView(editText);
		layout.addView(textView);
		b.setView(layout);
		b.setPositiveButton(R.string.ok, new OkClickListener(this));
		b.setNegativeButton(R.string.cancel, new CancelSaveListener(this));

		b.setListener(new SaveNameValidator(this, editText));

		b.showDialog();
	}
}
