package elsaro.wolf.speedreading;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;

public class MainActivity extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	//total available pages
	private int totalPages;
	private int currentPos, currentPara, currentType=0, currentPage;
	private String currentFilename="", currentTitle="";
	private ArrayList<String> paragraph;
	private TextView tVPara, tVTime;
	private ArrayList<Integer> pageParaMapping;
	private Dialog currentDialog;
	private boolean isEmpty, isActivityRunning;
	private boolean isPageProcessReady;
	private boolean converted;
	
	public int needLoadPage;

	private SharedPreferences prefs;

	private Map<Integer, ArrayList<String>> textWithPage;

	private AsyncTask currentlyRunning;

	private class KindleLoader {
		private ListAdapter adapter;
		private File mKindlePath;
		private Context context;
		ArrayList<KindleItem> items;

		private KindleLoader(Context context) {
			this.context = context;
			mKindlePath = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.amazon.kindle/files");
			if (mKindlePath!=null) {
				loadKindleList();
			}
		}

		private void loadKindleList() {
			String[] mFileList = null;
			if (mKindlePath.exists()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return isKindle(filename);
					}
				};
				mFileList = mKindlePath.list(filter);
			}
			if (mFileList == null) {
				mFileList = new String[0];
			}
			items = new ArrayList<KindleItem>();
			for (int i = 0; i < mFileList.length; i++) {
				try {
					KindleItem item = new KindleItem(new File(mKindlePath,
							mFileList[i]));
					items.add(item);
				} catch (Exception e) {

				} catch (Error e) {

				}
			}
			// Items are listed in title order.
			Collections.sort(items, new Comparator<KindleItem>() {

				@Override
				public int compare(KindleItem lhs, KindleItem rhs) {
					return lhs.title.compareTo(rhs.title);
				}
			});
			adapter = new KindleArrayAdapter(context, items);
		}

		private class KindleItem {
			public String title;
			public int icon;
			public File mPath;
			public boolean DRM;

			public KindleItem(File path) throws IOException {
				mPath = path;
				MyMobiReader myMobiReader = new MyMobiReader(mPath, null);
				title = myMobiReader.getTitle();
				DRM = myMobiReader.isEncrypted();
				if (DRM) {
					icon = R.drawable.ic_drm;
				} else {
					icon = R.drawable.ic_kindle;
				}
			}
		}

		private class KindleArrayAdapter extends ArrayAdapter<KindleItem> {
			private final Context context;
			private final ArrayList<KindleItem> books;

			public KindleArrayAdapter(Context context, ArrayList<KindleItem> items) {
				super(context, R.layout.file_list, items);
				this.context = context;
				books = items;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				KindleItem item = books.get(position);
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.file_list, parent,
						false);
				TextView tVName = (TextView) rowView
						.findViewById(R.id.filelistFilename);
				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.filelistIcon);
				tVName.setText(item.title);
				imageView.setImageResource(item.icon);
				if (item.DRM) {
					tVName.setTextColor(Color.LTGRAY);	
					// A clickable row consumes its own taps, so the dialog's item listener never
					// fires for DRM books.
					rowView.setClickable(true);
					rowView.setFocusable(true);
				}
				return rowView;
			}
		}

		public void onCreateDialog() {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			if (items!=null) {
				alert.setTitle(getString(R.string.myKindle));
				alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						trackEvent("Load", "From File","Kindle",null);
						new LoadKindleTask(items.get(which).mPath).execute();
					}
				});
				alert.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				// The dialog is shown only while the activity is running, and it is kept in
				// currentDialog.
				if (isActivityRunning) {
					Dialog dialog = alert.show();
					currentDialog = dialog;
				}
			}
		}
	}



	class LoadEPUBTask extends AsyncTask<Void, Integer, Void> {
		AlertDialog dialog;
		File mPath;
		Book book;
		EpubReader epubReader = new EpubReader();
		Spine spine;
		InputStream is;
		BufferedReader reader;
		Resource res;
		ArrayList<String> tempParagraph=null;
		ArrayList<Integer> tempPage=null;
		int loadCount=0;
		private int currentLoadPage;

		public LoadEPUBTask(File mPath) {
			this.mPath = mPath;
		}

		@Override
		protected void onPreExecute() {
			tVPara.setText(getString(R.string.preparing, getString(R.string.epub)));
			tVPara.setClickable(false);
			dialog = loadDialog(getString(R.string.preparing, getString(R.string.epub)));
			if (currentlyRunning!=null) {
				// The title is cleared only if the previous load was actually cancelled.
				if (currentlyRunning.cancel(true)) {
					currentTitle = "";
				}
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				prepare();
			} catch (FileNotFoundException e) {
				showSimpleAlertDialog(getString(R.string.file_not_found),
						"",false);
				dialog.dismiss();				
				this.cancel(true);
			} catch (Exception e) {
				sendException(e);
				showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.epub)),
						getString(R.string.unable_to_load_this, getString(R.string.epub)),false);
				dialog.dismiss();
				this.cancel(true);
			} catch (OutOfMemoryError e) {
				showSimpleAlertDialog(getString(R.string.out_of_memory),
						getString(R.string.unable_to_load_this, getString(R.string.epub)),false);
				dialog.dismiss();
				this.cancel(true);
			} catch (Error e) {
				showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.epub)),
						getString(R.string.unable_to_load_this, getString(R.string.epub)),false);
				dialog.dismiss();
				this.cancel(true);
			}
			if (!isCancelled()) {
				// This task takes over only after the file has parsed: the previous load is
				// cancelled and this one becomes current.
				if (currentlyRunning!=null) {
					currentlyRunning.cancel(true);
				}
				destroyBPTask();
				currentlyRunning = this;
				isPageProcessReady = false;
				converted=false;
				// The page saved under the file's absolute path plus "Page" decides where loading
				// starts.
				currentPage=prefs.getInt(mPath.getAbsolutePath() + "Page",0);
				
				textWithPage = new HashMap<Integer, ArrayList<String>>();
				try{
					reading();
				} catch (Exception e) {
					sendException(e);
					showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.epub)),
							getString(R.string.loading_suspended),false);
				} catch (OutOfMemoryError e) {
					showSimpleAlertDialog(getString(R.string.out_of_memory),
							getString(R.string.loading_suspended),false);
				} catch (Error e) {
					showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.epub)),
							getString(R.string.loading_suspended),false);
				}
				// Another load may have replaced this task as currentlyRunning. Only the current
				// one joins and publishes its text.
				if (currentlyRunning==this) {
					postprocess();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[1] is the number of pages loaded so far. 1 means the saved page is ready and
			// can be shown before the rest arrive.
			if (values[1]==1) {
				paragraph = textWithPage.get(values[0]);
				if (paragraph !=null) {
					if (paragraph.size()!=0) {
					currentType = 6;
					currentFilename = mPath.getAbsolutePath();
					currentPara = prefs.getInt(currentFilename + "Para", 0);
					currentPos = prefs.getInt(currentFilename + "Pos", 0);
					isEmpty = prefs.getBoolean(currentFilename + "isEmpty", false);
					Toast toast = Toast.makeText(getBaseContext(),
							getString(R.string.load_from, mPath.getAbsolutePath()), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
					finishLoading();
					finishLoadingUI();
					tVPara.setClickable(false);
					changePause(true);
					}
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			DecimalFormat dFormat = new DecimalFormat("0.00");
			// Shows the share of spine pages loaded, e.g. 3 of 8 pages shows 37.50%.
			tVPara.setText(getString(R.string.loading_file, getString(R.string.epub)) + dFormat.format(
					(values[1]*100.0)/(totalPages)) + "%");
		}

		private void prepare() throws IOException{
			book = epubReader.readEpub(new FileInputStream(mPath.getAbsolutePath()));
			spine = book.getSpine();
		}

		private void postprocess() {
			tempParagraph = new ArrayList<String>();
			for (int i=0; i<totalPages; i++) {
				if (textWithPage.get(i)!=null) {
					tempParagraph.addAll(textWithPage.get(Integer.valueOf(i)));
				} else {
					// A page that never loaded still adds exactly one entry. This matches the 1 it
					// was given in tempPage, so the offsets stay aligned.
					tempParagraph.add("(Page Not Loaded)");
				}
				if (i>0) {
					// Turns per-page paragraph counts into running totals, so after the loop entry
					// i holds the count for pages 0..i. Counts 3,2,4 become 3,5,9.
					tempPage.set(i, tempPage.get(i)+tempPage.get(i-1));
				}
			}
			if (tempPage.size()>0) {
				// Dropping the last total and putting 0 in front makes entry i the index of page
				// i's first paragraph in the joined list. So 3,5,9 becomes 0,3,5.
				tempPage.remove(tempPage.size() - 1);
			}
			tempPage.add(0, 0);
			isPageProcessReady =true;
			if (tempParagraph!=null) {
				if (tempParagraph.size()!=0) {
					paragraph = tempParagraph;
					pageParaMapping = tempPage;
					prefs.edit().putString("Essay", saveTextWithPage()).commit();
					if (!converted) {
						// The saved paragraph is relative to the saved page. Adding that page's
						// start offset turns it into an index into the joined list, and the
						// converted flag stops this from being applied twice.
						currentPara = pageParaMapping.get(currentPage) + currentPara;
						converted=true;
					}
					finishLoading();
				}
			}
		}

		private void reading() throws IOException {
			List<SpineReference> temp = spine.getSpineReferences();
			currentTitle = book.getTitle();

			currentLoadPage = currentPage;
			needLoadPage = currentLoadPage;
			tempPage = new ArrayList<Integer>();
			if (temp.size()>0) {
				totalPages = temp.size();
				for (int k=0; k<totalPages; k++) {
					// Every page starts counted as one paragraph, the size of the placeholder
					// postprocess adds for pages that were not loaded.
					tempPage.add(1);
				}
			} else {
				throw new IOException();
			}
			// Loads each spine page once, starting at the saved page and wrapping to 0 past the
			// end. The loop ends when loadCount reaches totalPages or the task is cancelled.
			while (loadCount<totalPages && !isCancelled()) {
				// Pages already in textWithPage are skipped, so a jump never makes a page be read
				// twice.
				if (textWithPage.get(currentLoadPage)!=null) {
					currentLoadPage++;
					if (currentLoadPage>=totalPages) {
						currentLoadPage=0;
					}
					needLoadPage = currentLoadPage;
				} else {
					// Page 0 keeps its title element, while later pages drop it; that is what the
					// true argument to parsing does.
					if (currentLoadPage==0) {
						tempParagraph = new ArrayList<String>(Arrays.asList(parsing(readOnePage(spine, currentLoadPage), false).split("\\n")));
					} else {
						tempParagraph = new ArrayList<String>(Arrays.asList(parsing(readOnePage(spine, currentLoadPage), true).split("\\n")));
					}
					if (tempParagraph.size()==0) {
						tempParagraph.add("(no text)");
					}
					tempPage.set(currentLoadPage, tempParagraph.size());
					textWithPage.put(currentLoadPage, tempParagraph);
					publishProgress(currentLoadPage, loadCount + 1);
					loadCount++;
					// needLoadPage is public, so other code can ask for a page out of order. If it
					// changed during this load, that page is read next instead of the following
					// one.
					if (currentLoadPage!=needLoadPage) {
						currentLoadPage = needLoadPage;
					} else {
						currentLoadPage++;
						if (currentLoadPage>=totalPages) {
							currentLoadPage =0;
						}
						needLoadPage = currentLoadPage;
					}
				}
			}
		}

		private String readOnePage(Spine spine, int i) throws IOException{
			StringBuilder result = new StringBuilder();
			String temp;
			res = spine.getResource(i);
			is = res.getInputStream();
			reader= new BufferedReader(new InputStreamReader(is));
			while((temp = reader.readLine())!=null) {
				// Cancellation is checked on every line, so a cancelled task stops reading long
				// resources early. The caller then gets an empty string.
				if (isCancelled()) {
					break;
				}
				result.append(temp + "\n");
			}

			if (isCancelled()) {
				is.close();
				return "";
			} 
			is.close();
			reader.close();
			return result.toString();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (currentlyRunning==this) {
				tVTime.setTypeface(null, Typeface.NORMAL);
				if (paragraph==null || paragraph.size()==0){
					showSimpleAlertDialog(getString(R.string.error), getString(R.string.nothing_is_loaded), false);
				}  else {
					updateTime(0);
					tVPara.setClickable(true);
					setParaText();
				}
			}
		}

		@Override
		protected void onCancelled() {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (currentlyRunning==this) {
				// Marks page processing as finished so nothing waits on a load that will not
				// complete. Whatever pages did load stay on screen.
				isPageProcessReady=true;
				tVTime.setTypeface(null, Typeface.NORMAL);
				if (paragraph==null || paragraph.size()==0){
				} else {
					updateTime(0);
					tVPara.setClickable(true);
					setParaText();
				}
			}
		}

		private String parsing(String result, boolean removeTitle) {
			if (result=="") {
				return "";
			}
			if (removeTitle) {
				result = result.replaceAll("(?s)<\\!\\-\\-.*?\\-\\->", ""); // strip comments
				result = result.replaceAll("(?s)<\\s*(style|script|noscript|title).+?\\/\\1\\s*>", ""); // strip style and script elements
				result = result.replaceAll("<\\s*a", " <a"); // (for links)
				result = result.replaceAll("(?s)<\\s*img.+?>", ""); // removes image
			} else {
				result = result.replaceAll("(?s)<\\!\\-\\-.*?\\-\\->", ""); // strip comments
				result = result.replaceAll("(?s)<\\s*(style|script|noscript).+?\\/\\1\\s*>", ""); // strip style and script elements
				result = result.replaceAll("<\\s*a", " <a"); // (for links)
				result = result.replaceAll("(?s)<\\s*img.+?>", ""); // removes image
			}
			result = Html.fromHtml(result).toString();
			result = parsedFromRaw(result, false);
			return result;
		}



	}


}
