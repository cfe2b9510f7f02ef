package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private Dialog currentDialog;

	private boolean haveScrolled;

	private ArrayList<WordNode> currentWords;
	private boolean isEmpty;
	private int currentPos;

	private SharedPreferences prefs;

	private boolean isActivityRunning;
	private int currentType = 0;
	private String currentDirectory = "";
	private String currentFilename = "";

	private class FileLoader {

		private static final int DIALOG_LOAD_FILE = 1000;
		private ListAdapter adapter;
		private Context context;
		private String directory;
		private String[] mFileList;
		private File mPath;

		private String mChosenFile;
		private final String[] ROOT = { "/.." };
		private static final String TXT = ".txt";
		private static final String HTM = ".htm";
		private static final String HTML = ".html";
		private static final String PDF = ".pdf";
		private static final String EPUB = ".epub";
		private static final String FB2 = ".fb2";
		private static final String FB2ZIP = ".fb2.zip";
		private static final String AZW = ".azw";
		private static final String AZW3 = ".azw3";
		private static final String MOBI = ".mobi";
		private static final String PRC = ".prc";

		private boolean load;


		private FileLoader(Context context,boolean load) {
			this.context = context;
			this.load = load;
			directory = currentDirectory;
			setPath(directory);
			if (mPath != null) loadFileList(mPath, load);

		}

		private void loadFileList(File mPath, boolean load) {
			if (mPath.exists()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						return sel.isDirectory();
					}
				};
				String[] directoryList = mPath.list(filter);

				if (directoryList != null) {
					// Folders come first, then files, each sorted case-insensitively.
					Arrays.sort(directoryList, String.CASE_INSENSITIVE_ORDER);
				} else {
					// File.list returns null when the path cannot be read as a directory. Treating
					// that as an empty list keeps concat working.
					directoryList = new String[0];
				}
				String[] filterList = new String[0];


				// In save mode only directories are listed and filterList stays empty. In load
				// mode, supported book files follow the folders.
				if (load) {
					FilenameFilter filters = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {

							return filename.endsWith(TXT)
									|| filename.endsWith(HTM)
									|| filename.endsWith(HTML)
									|| filename.endsWith(PDF)
									|| filename.endsWith(EPUB)
									|| filename.endsWith(FB2)
									|| filename.endsWith(FB2ZIP)
									|| filename.endsWith(AZW)
									|| filename.endsWith(AZW3)
									|| filename.endsWith(MOBI)
									|| filename.endsWith(PRC);
						}
					};

					filterList = mPath.list(filters);
					if (filterList != null) {
						Arrays.sort(filterList, String.CASE_INSENSITIVE_ORDER);
					} else {
						filterList = new String[0];
					}
				}

				this.mFileList = concat(directoryList, filterList);
				// The "/.." entry is offered only below the top level, where directory is not "".
				if (!directory.equals("")) {
					mFileList = concat(ROOT, mFileList);
				}
			} else {
				mFileList = new String[0];
			}
			Item[] items = new Item[mFileList.length];
			//fill the list with file names and the appropriate icons.
			for (int i = 0; i < items.length; i++) {
				int c = mFileList[i].lastIndexOf('.');
				int picture;
				if (mFileList[i].endsWith(".txt")) {
					picture = R.drawable.ic_text_file_icon;
				} else if (mFileList[i].endsWith(".htm")
						|| mFileList[i].endsWith(".html")) {
					picture = R.drawable.ic_html_icon;
				} else if (mFileList[i].endsWith(".pdf")) {
					picture = R.drawable.ic_pdf_icon;
				} else if (mFileList[i].endsWith(".epub")) {
					picture = R.drawable.ic_epubzip;
				} else if (mFileList[i].endsWith(".fb2")
						|| mFileList[i].endsWith(".fb2.zip")) {
					c = mFileList[i].lastIndexOf(".fb2");
					picture = R.drawable.ic_fb2icon;
				} else if (isKindle(mFileList[i])) {
					picture = R.drawable.ic_kindle;
					c = mFileList[i].length();
				} else {
					picture = R.drawable.ic_folder_icon;
					c = mFileList[i].length();
				}

				// The list label drops the extension: "notes.txt" gives c = 5, so the label is
				// "notes". For ".fb2.zip", c is taken at ".fb2", so "book.fb2.zip" shows as
				// "book". Kindle files, folders and "/.." keep their full name.
				items[i] = new Item(mFileList[i].substring(0, c), picture);

			}
			this.adapter = setUpAdapter(items);
		}

		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			if (mFileList == null) {
				// File list has not been loaded.
				dialog = alert.create();
				return dialog;
			}
			switch (id) {
			case DIALOG_LOAD_FILE:
				if (load) alert.setTitle(getString(
                        R.string.choose_file_from,mPath.getAbsolutePath()));
				else 	alert.setTitle(getString(
						R.string.save_file_to,mPath.getAbsolutePath()));
				alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The index matches mFileList because the items were built from it in the
						// same order, including the leading "/..".
						mChosenFile = mFileList[which];
						// Picking the file that is already loaded does nothing instead of
						// reloading it.
						if (currentType != 0 && currentFilename.equals(FileLoader.this
								.mPath.getAbsolutePath()+"/"+ mChosenFile)) {
							return;
						} else if (mChosenFile.endsWith(TXT)) {
							trackEvent("Load", "From File", "Text", null);
							new LoadFileTask(new File(mPath, mChosenFile))
									.execute();
						} else if (mChosenFile.endsWith(HTM)
								|| mChosenFile.endsWith(HTML)) {
							trackEvent("Load", "From File", "Html", null);
							File file = new File(mPath, mChosenFile);
							new LoadWebpageTask(false).execute(file
									.getAbsolutePath());
						} else if (mChosenFile.endsWith(PDF)) {
							trackEvent("Load", "From File", "PDF", null);
							new LoadPDFTask(new File(mPath, mChosenFile))
									.execute();
						} else if (mChosenFile.endsWith(EPUB)) {
							trackEvent("Load", "From File", "ePub", null);
							new LoadEPUBTask(new File(mPath, mChosenFile))
									.execute();
						} else if (mChosenFile.endsWith(FB2)
								|| mChosenFile.endsWith(FB2ZIP)) {
							trackEvent("Load", "From File", "FB2", null);
							new LoadFB2Task(new File(mPath, mChosenFile))
									.execute();
						} else if (isKindle(mChosenFile)){
							trackEvent("Load", "From File", "Kindle", null);
							new LoadKindleTask(new File(mPath, mChosenFile))
									.execute();
						} else if (mChosenFile.equals("/..")) {
							// Steps up one level by cutting at the last '/' before the final
							// character, because paths are built as "" + "/" + name. For example,
							// "/a/b" becomes "/a", and "/a" becomes "", which is the top level.
							directory = directory.substring(0,
									directory.lastIndexOf('/',
                                            directory.length() - 2));
							currentDirectory = directory;
							// Persisted so the next file dialog opens in the same directory.
							prefs.edit().putString("SubDir", directory)
									.commit();
							setPath(directory);
							loadFileList(mPath, load);
							// Clicking an adapter item closes the dialog, so it is rebuilt and
							// shown again for the new directory.
							onCreateDialog(DIALOG_LOAD_FILE);
						} else {
							directory = directory + "/" + mChosenFile;
							currentDirectory = directory;
							prefs.edit().putString("SubDir", directory)
									.commit();
							setPath(directory);
							loadFileList(mPath, load);
							onCreateDialog(DIALOG_LOAD_FILE);

						}
					}
				});

				break;
			}
			alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}});
			// In save mode, OK asks for a filename to save into the directory being shown.
			if (!load) alert.setPositiveButton("OK",new DialogInterface.OnClickListener()
			    {public void onClick(DialogInterface dialog, int which){
				saveFileDialog();
				}});


			// The dialog is shown only while isActivityRunning is set; otherwise it is built and
			// returned without being shown.
			if (isActivityRunning) {
                dialog = alert.show();
                currentDialog = dialog;
            }
			return dialog;
		}

		public void setmChosenFile(String mChosenFile) {
			this.mChosenFile = mChosenFile;
		}


		private void setPath(String dir) {


			try {
				File tempPath = Environment.getExternalStorageDirectory();
				// Climbs from the external storage directory to the child of "/", for example from
				// /storage/emulated/0 up to /storage. Every directory and "SubDir" value is
				// relative to that point.
				while (tempPath.getParent() != null && !tempPath.getParent().equals("/")) {
				    tempPath = new File(tempPath.getParent());
				    System.out.println(tempPath.getAbsolutePath());
				}

				mPath = new File(tempPath, dir);
				// A saved subdirectory that no longer exists falls back to the top level and
				// clears the stored "SubDir".
				if (!mPath.exists()) {
					mPath = tempPath;
					directory = "";
					prefs.edit().putString("SubDir", "").commit();
				}
				mPath.mkdirs();
			} catch (Exception ex) {
				sendException(ex);
				showSimpleAlertDialog(context.getString(
						R.string.cannot_load_from_storage), "", false);
				// A null mPath stops the constructor from listing files. onCreateDialog then
				// returns an unshown empty dialog, because mFileList stays null.
				this.mPath = null;
			}

		}


		private String[] concat(String[] A, String[] B) {
			int aLen = A.length;
			int bLen = B.length;
			String[] C = new String[aLen + bLen];
			System.arraycopy(A, 0, C, 0, aLen);
			System.arraycopy(B, 0, C, aLen, bLen);
			return C;
		}

		private void saveFileDialog() {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmss", Locale.US);
			String date = dateFormat.format(new Date());
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.save_file_as);

			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(params);

			final EditText input = new EditText(context);
			input.setText("Text_" + date);
			input.requestFocus();
			input.selectAll();

			TextView tv1 = new TextView(context);
			tv1.setText(".txt");
			ll.addView(input);
			ll.addView(tv1);

			alert.setView(ll);


			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});

			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			final AlertDialog dialog = alert.create();
			dialog.show();
			currentDialog = dialog;
			// override the OK button so the dialog stays open on an invalid filename

			Button okButton =  dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// getButton returns the button only after show(), so this override must follow
			// dialog.show().
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tempString = input.getText().toString() + ".txt";

					// The name may contain only word characters, dots, hyphens, underscores and
					// spaces, and must not contain "..". So "my notes.txt" passes, while "a/b.txt"
					// and "a..b.txt" are rejected. The dialog stays open on rejection.
					if (!tempString.matches(".*[^\\w\\.\\-\\_ ].*") && !tempString.matches(".*\\.\\..*")) {
						File file = new File(mPath, tempString);
						new SaveTextTask(file).execute();
						if (dialog.isShowing())
							dialog.dismiss();
					} else {
                        Toast.makeText(getBaseContext(),
                                R.string.filename_contains_invalid_characters
                                , Toast.LENGTH_SHORT).show();
                        input.requestFocus();
                    }

				}
			});
		}
		private ListAdapter setUpAdapter(final Item[] items) {

			ListAdapter adapter = new ArrayAdapter<Item>(MainActivity.this,
					R.layout.file_list, items) {


				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					Item item = items[position];
					String title = item.text;

					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View rowView = inflater.inflate(
							R.layout.file_list, parent, false);
					TextView tVName = (TextView) rowView
							.findViewById(R.id.filelistFilename);
					ImageView imageView = (ImageView) rowView
							.findViewById(R.id.filelistIcon);

					if (isKindle(item.toString())) {
						MyMobiReader mobiReader = null;
						try {
							mobiReader = new MyMobiReader(new File(mPath, item.toString()), null);
							title = mobiReader.getTitle();
						} catch (Exception e){
						}
						// Falls back to the file name when the MOBI title is empty. If reading
						// threw, title was never replaced.
						if (title.equals("")) title = item.text;
						if (mobiReader != null && mobiReader.isEncrypted()) {
							imageView.setImageResource(R.drawable.ic_drm);
							tVName.setTextColor(Color.LTGRAY);

							// A clickable row consumes the tap, so encrypted books cannot reach
							// the dialog's item listener.
							rowView.setClickable(true);
							rowView.setFocusable(true);
						} else imageView.setImageResource(item.icon);
					} else imageView.setImageResource(item.icon);
					tVName.setText(title);



					return rowView;
				}
			};
			return adapter;
		}
	}

	//Handle Pocket stuff
	private class HandlePocket{

		private String requestToken;

		HandlePocket(){
			// Reads the token saved by startOAuth. It is null if no authorization was started.
			this.requestToken = prefs.getString("POCKET_REQUEST_TOKEN",null);
		}
		private static final String URL_AUTHORIZE = "https://getpocket.com/auth/authorize";
		private static final String URL_V3_AUTHORIZE = "https://getpocket.com/v3/oauth/authorize";
		private static final String URL_V3_REQUEST = "https://getpocket.com/v3/oauth/request";
		public void intentHandling(){
	        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
	            @Override
	            protected Boolean doInBackground(Void... params) {

	            	try
	            	{
	            		// Any failure in the exchange becomes false, which shows the Pocket error
	            		// dialog instead of loading.
	            		getAccessToken(requestToken);
	            	} catch(Exception ex){
	            		return false;
	            	}
	            	return true;

	            }

	            @Override
	            protected void onPostExecute(Boolean result) {
	            	if (result == false){
		               showSimpleAlertDialog("Pocket App Error", 
                               getString(R.string.auth_pocket), false);
		            } else{
		            	new PocketLoader(MainActivity.this);
		            }
	            }
	        };
	        task.execute((Void) null);
	        new LoadStringTask(null,1).execute(new String[0]);

		}

	    protected void getAccessToken(String requestToken) {
	        String url = URL_V3_AUTHORIZE;
	        JSONObject param = new JSONObject();
	        try {
	            param.put("consumer_key", "YOUR_POCKET_CONSUMER_KEY");
	            param.put("code", requestToken);
	            String response = postJson(url, param);
	            JSONObject respJson = new JSONObject(response);
	            String accessToken = respJson.getString("access_token");
	            String username = respJson.getString("username");
	            prefs.edit().putString("POCKET_USERNAME", username).
                        putString("POCKET_ACCESS_TOKEN", accessToken).commit();
	            Log.d("Speed Read Project", "accessToken received");
	            Log.d("Speed Read Project", "username = " + username);
	        } catch (Exception e) {
	            // Every failure, including a missing "access_token" or "username", is reported
	            // with this one message.
	            throw new RuntimeException("Error connecting to Pocket Server.");
	        }
	    }

	    private String getRequestToken() {
	        String url = URL_V3_REQUEST;
	        JSONObject param = new JSONObject();
	        try {
	            param.put("consumer_key", "YOUR_POCKET_CONSUMER_KEY");
	            param.put("redirect_uri", "pocketappYOURAPPID://authorizationFinished");
	            String response = postJson(url, param);
	            JSONObject respJson = new JSONObject(response);
	            String requestToken = respJson.getString("code");
	            return requestToken;
	        } catch (Exception e) {
	            throw new RuntimeException("Error connecting to Pocket Server.");
	        }
	    }

	    private void startOauthActivity(String requestToken) {
	        Uri.Builder builder = new Uri.Builder();
	        builder.appendQueryParameter("request_token", requestToken);
	        builder.appendQueryParameter("redirect_uri", "pocketappYOURAPPID://authorizationFinished");
	        // A builder with only query parameters yields "?request_token=...&redirect_uri=...",
	        // which is appended directly to URL_AUTHORIZE.
	        String queryString = builder.build().toString();

	        // The Pocket authorization page is opened in the default browser.
	        String url = URL_AUTHORIZE;
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(url + queryString));
	        startActivity(intent);

	        // After authorizing, the user is redirected back to this app
	        // through the redirect_uri to finish the process.
	    }


	    private void startOAuth() {
	        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	            @Override
	            protected Void doInBackground(Void... params) {
	                String requestToken = getRequestToken();
	                // The request token is stored before the browser opens so that HandlePocket
	                // can read it back when the redirect returns.
	                prefs.edit().putString("POCKET_REQUEST_TOKEN",requestToken).commit();
	                startOauthActivity(requestToken);
	                return null;
	            }
	        };
	        task.execute((Void) null);
	    }

	}

	public static class Item {
        public final String text;
        public final int icon;

        /**
         * icon is unboxed on assignment, so a null Integer throws here.
         */
        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private float currentscrollX = -1f;
		private float currentscrollY = -1f;

		long lasttime;

		/**
		 * Used for the swipe thresholds; it is replaced by the real display width only on API 13
		 * and above.
		 */
		int width = 1280;

		@SuppressLint("NewApi")
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// With no words loaded the scroll is not consumed.
			if (e1 != null && e2 != null && currentWords != null
                    && currentWords.size() != 0) {
				// A new gesture is recognised by a changed down-event X. currentscrollY then holds
				// the X where the last word step happened.
				if (e1.getRawX() != currentscrollX) {
					this.currentscrollX = e1.getRawX();
					this.currentscrollY = e2.getRawX();
					lasttime = System.currentTimeMillis();
				}
				// Word steps are throttled to at most one every 20 ms.
				if (System.currentTimeMillis() - lasttime > 20) {
					haveScrolled = true;
					if (Build.VERSION.SDK_INT >= 13) {
						Point size = new Point();
						getWindowManager().getDefaultDisplay().getSize(size);
						width = size.x;
					} else {
						getWindowManager().getDefaultDisplay().getWidth();
					}
					lasttime = System.currentTimeMillis();
					// Dragging right steps back one word after width / 20 pixels, and dragging
					// left steps forward after width / 30. At 1280 px that is 64 px back and 42 px
					// forward.
					if (e2.getRawX() - currentscrollY > width / 20) {
						currentPos = Math.max(currentPos - 1, 0);
						currentscrollY = e2.getRawX();
						isEmpty = false;
						updateText();
					} else if (currentscrollY - e2.getRawX() > width / 30) {
						// currentPos may reach currentWords.size(), one past the last index.
						currentPos = Math.min(currentPos + 1, currentWords.size());
						currentscrollY = e2.getRawX();
						isEmpty = false;
						updateText();
					}
				}
				endOfText();
				return true;
			} else {
				return false;
			}
		}
	}

}
