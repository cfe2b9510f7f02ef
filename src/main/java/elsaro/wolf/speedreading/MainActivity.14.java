package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	public static class Item {
		public final String text;
		public final int icon;

		/**
		 * icon is unboxed, so a null Integer throws NullPointerException.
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

	private static Pattern pattern;

	private Dialog currentDialog;
	private AsyncTask currentlyRunning;

	private TextView tVPara;
	
	private HandlePocket hPocket;
	private SharedPreferences prefs;
	
	private ArrayList<String> paragraph;
	// pageParaMapping save the beginning index of each page
	private ArrayList<Integer> pageParaMapping;
	private Map<Integer, ArrayList<String>> textWithPage;
	private boolean converted;
	private boolean isPageProcessReady;

	public int needLoadPage;
	private int totalPages;
	
	private int currentPara;
	private int currentPos;
	private boolean isEmpty;
	private int currentType = 0;
	private String currentFilename = "";
	private String currentTitle="";
	private boolean isActivityRunning;
	
	class LoadWebpageTask extends AsyncTask<String, Integer, Void> {
		boolean hasLoaded;
		ArrayList<String> tempParagraph = null;
		ArrayList<Integer> tempPage = null;
		String address = "";
		boolean fromWeb;

		// Initiate task, allows to choose between load from Internet or File
		LoadWebpageTask(boolean fromWeb) {
			this.fromWeb = fromWeb;
		}

		@Override
		protected void onPreExecute() {
			// Any earlier task held in currentlyRunning is cancelled before this one loads, and
			// the title is reset for the new text.
			if (currentlyRunning != null)
				currentlyRunning.cancel(true);
			// New task is running
			currentTitle = "";
		}

		@Override
		// The only param is the address (web address or file path)
		protected Void doInBackground(String... resId) {
			try {
				address = resId[0];
				hasLoaded = parsing(reading(address, fromWeb));
			} catch (OutOfMemoryError e) {
				showSimpleAlertDialog(
						getString(R.string.out_of_memory),
						getString(R.string.not_enough_memory),
						true);
				cancel(true);
			}

			// Sometimes it will load a "zero" text, consider it fail
			if (!hasLoaded || tempParagraph.size() == 0)
				return null;

			pageParaMapping = tempPage;
			totalPages = pageParaMapping.size();

			paragraph = tempParagraph;
			
			totalTimeEstimate();

			// Save the text and page information for next time
			prefs.edit().putString("Essay", saveTextWithPage()).commit();

			// These flags are set only after the paragraphs, page mapping and saved copy are in
			// place.
			isPageProcessReady = true;
	 		converted = true;
	 		
			finishLoading();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Indicate connecting only to web
			if (values[0] == -1)
				tVPara.setText(R.string.connecting);
			// Indicate number of lines read so far
			if (values[0] == 0)
				tVPara.setText(getString(R.string.loading_paragraph)
						+ values[1]);
			if (values[0] == 1) {
				DecimalFormat dFormat = new DecimalFormat("#.00");
				tVPara.setText(getString(R.string.parsing_webpage)
						+ dFormat.format(values[1] / 100.0) + "%");
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (hasLoaded && paragraph != null && paragraph.size() != 0) {
				Toast toast = Toast.makeText(getBaseContext(),
						getString(R.string.load_from,
								address.toString()),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
				getIntent().setAction("");
				// currentType records the source: 1 for a web page, 7 for a local file.
				if (fromWeb) {
					currentType = 1;
				} else {
					currentType = 7;
				}
				finishLoadingUI();
				changePause(true);
			} else {
				if (fromWeb)
					showSimpleAlertDialog(getString(R.string.network_error),
							getString(R.string.nothing_is_loaded), false);
				else
					showSimpleAlertDialog(getString(R.string.file_error),
							getString(R.string.nothing_is_loaded), false);
			}
		}

		private boolean parsing(String result) {
			int count = 0;
			
			int size = result.length();

			if (size == 0)
				return false;
			
			tempParagraph = new ArrayList<String>();
			tempPage = new ArrayList<Integer>();
			
			if (!address.endsWith(".txt")) {
				// Remove comments since maybe inside <p> </p>, as well as
				// style/script blocks and images
				result = result.replaceAll("(?s)<\\!\\-\\-.*?\\-\\->", "")
					.replaceAll("(?s)<\\s*(style|script|noscript).+?\\/\\1\\s*>","")
					.replaceAll("<\\s*a", " <a")
					.replaceAll("(?s)<\\s*img.+?>","");
				
				StringBuilder sssBuilder = new StringBuilder();
				String tempString;

				// Define the pattern for all tags
				// Inside, \\1 means use what in the first () of tag name to match
				Pattern pattern = Pattern
						.compile("(?si)<\\s*(p|h\\d|title|pre)\\b(.+?)(\\/\\1\\s*>|(?:<p>))");

				// Initiate the matcher
				Matcher matcher = pattern.matcher(result);
				// Page 0 always begins at paragraph 0, so totalPages counts that first page as
				// well as every heading that closes a non-empty block of text.
				tempPage.add(0);		// Beginning of to-page mapping
				
				if (matcher.find() && matcher.group(1).equals("title")) {
					currentTitle = Html.fromHtml(matcher.group(0)).toString().trim();
					tempParagraph.add(currentTitle);
				}
				
				// Evernote pages are loaded again as "?content" and taken as a whole
				if (!address.startsWith("https://www.evernote.com")) {
					while (matcher.find()) {
						count++;
						// Collect paragraphs until a heading starts a new page
						if (matcher.group(1) == null
								|| !matcher.group(1).matches("h\\d")) {
							sssBuilder.append(Html.fromHtml(matcher.group(0))
									.toString() + "\n");
						} else {
							// If saved some paragraphs, get it and convert to
							// paragraph
							if (sssBuilder.length() != 0) {
								// Only parse the small part, better performance
								tempString = parsedFromRaw(sssBuilder.toString(), true);
								if (!tempString.equals("")){
									tempParagraph.addAll(Arrays.asList(tempString.split("\\n")));
									// A heading starts a new page, so the page boundary is the
									// index the heading is about to take. Example: 4 paragraphs
									// already stored gives a page entry of 4, and the heading
									// becomes paragraph 4.
									tempPage.add(tempParagraph.size());
								}
								sssBuilder.setLength(0);
							}
							tempString = Html.fromHtml(matcher.group(0)).toString().trim();
							// Skip empty lines
							if (!tempString.equals(""))
								tempParagraph.addAll(Arrays.asList(tempString.split("\\n")));
						}

						// Report parsing progress every 13 matches
						if (count % 13 == 0)
							publishProgress(1, matcher.start() * 10000 / size);
					}
					// Add last para to the total paras
					if (sssBuilder.length() != 0)
						tempParagraph.addAll(Arrays.asList(parsedFromRaw(
								sssBuilder.toString(), true).split("\\n")));

				} else {
					tempString = Html.fromHtml(reading(address + "?content", true).replaceAll(
							"(?s)<\\s*(style|script|noscript).+?\\/\\1\\s*>","")
							.replaceAll("<\\s*a", " <a")
							.replaceAll("(?s)<\\s*img.+?>","")
							.replaceAll("<\\/li>", "</li><br>")
							).toString().replaceAll("\\s*?\\n\\s*", "\n");
					tempParagraph.addAll(Arrays.asList(tempString.split("\\n")));
				}
			}

			// Restore the saved reading position for this address
			if (tempParagraph.size() != 0) {
				// The saved position is keyed by the address, so each page or file resumes where
				// it was left.
				currentPos = prefs.getInt(address + "Pos", 0);
				currentPara = prefs.getInt(address + "Para", 0);
				isEmpty = prefs.getBoolean(address + "Empty", false);

				currentFilename = address;
				return true;
			}
			return false;
		}
		
		// If any exception occurs, return an empty string
		// address is a website or a file path
		// publishProgress() reports the number of lines read so far
		public String reading(String address, boolean fromWeb) {
			StringBuilder sss = new StringBuilder();
			int count = 0,
				countbad = 0;
			BufferedReader in;

			try {
				if (fromWeb) {
					// Accept all cookies in the cookie handler of the application
					CookieHandler.setDefault(new CookieManager(null,
							CookiePolicy.ACCEPT_ALL));
					URL url = new URL(address);
					publishProgress(-1);
					URLConnection urlCon = url.openConnection();
					// Reads that stall for 30 seconds throw SocketTimeoutException, which is
					// reported as a connection time-out.
					urlCon.setReadTimeout(30000);

					String contentType = urlCon.getContentEncoding();
					if (contentType == null) {
						contentType = "UTF-8";
					}

					in = new BufferedReader(new InputStreamReader(
							urlCon.getInputStream(), contentType));
				} else
					in = new BufferedReader(new FileReader(new File(address)));

				String inputLine = in.readLine();
				// Only the first line is checked for the byte-order mark. It becomes a space so
				// the first paragraph does not start with an invisible character.
				if (inputLine != null && inputLine.indexOf('\uFEFF') != -1)
					inputLine = inputLine.replace('\uFEFF', ' ');

				// Read each line and save it in sss (empty line skipped)
				while (inputLine != null) {
					count++;
					if (count % 13 == 0)
						publishProgress(0, count);

					// Skip spaces
					if (!inputLine.matches("\\s*")) {
						// Counting invalid chars
						if (inputLine.indexOf('\uFFFD') != -1) {
							countbad += countinvalid(inputLine);
						}

						sss.append(inputLine);
						sss.append("\n");
					}

					// More than 50 replacement characters is treated as a wrong charset. The
					// exception is caught below and shows the invalid-encoding dialog instead of
					// loading unreadable text.
					if (countbad > 50) {
						throw new UnsupportedEncodingException();
					}

					inputLine = in.readLine();
				}

				// Any count from 1 to 50 still loads the text, with a warning.
				if (countbad > 0)
					showSimpleAlertDialog("",
							getString(R.string.invalid_characters),
							false);
				in.close();

			} catch (UnsupportedEncodingException e) {
				showSimpleAlertDialog(
						getString(R.string.error_loading,
								getString(R.string.webpage)),
						getString(R.string.invalid_encoding) + "\n"
								+ getString(R.string.select_all_text),
						false);
				cancel(true);
				return "";
			} catch (SocketTimeoutException e) {
				showSimpleAlertDialog(getString(R.string.error_loading,
						getString(R.string.webpage)), getString(
						R.string.not_loaded, address)
						+ "\n" + getString(R.string.connection_time_out),
						false);
				cancel(true);
				return "";
			} catch (MalformedURLException e) {
				showSimpleAlertDialog(
						getString(R.string.error_loading,
								getString(R.string.webpage)),
						getString(R.string.not_loaded, address), false);
				cancel(true);
				return "";
			} catch (FileNotFoundException e) {
				showSimpleAlertDialog(
						getString(R.string.file_not_found),
						null, false);
				cancel(true);
				return "";
			} catch (IOException e) {
				showSimpleAlertDialog(
						getString(R.string.error_loading,
								getString(R.string.webpage)),
						getString(R.string.not_loaded, address), false);
				cancel(true);
				return "";
			}
			System.out.println("I have loaded: " + sss.length());
			return sss.toString();
		}
	}

	private class PocketLoader {
		private String username;
		private Item[] bookmarkList;
		private ListAdapter adapter;
		private Context context;
		AlertDialog dialog;

		public PocketLoader(Context context) {
			this.context = context;
			loadPocketList();
		}

		private void loadPocketList() {
			final String accessToken = prefs.getString("POCKET_ACCESS_TOKEN",
					null);
			username = prefs.getString("POCKET_USERNAME", null);

			// Without a stored token, OAuth is started and no list is fetched in this call.
			if (accessToken == null) {
				// Not connected yet, Prepare for OAuth to connect
				hPocket = new HandlePocket();
				hPocket.startOAuth();
			} else {
				// Load pocket list
				AsyncTask<Void, Void, Boolean> loadTask = new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						dialog = loadDialog(
								"Connecting to Pocket Server");
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						final String url = "https://getpocket.com/v3/get";
						String response;
						JSONObject param = new JSONObject();

						try {
							param.put("consumer_key", "YOUR_POCKET_CONSUMER_KEY");
							param.put("access_token", accessToken);
							param.put("contentType", "article");
							param.put("detailType", "simple");

							response = postJson(url, param);

							JSONObject listJson = new JSONObject(response)
									.getJSONObject("list");
							JSONArray nameJson = listJson.names();
							bookmarkList = new Item[nameJson.length()];
							for (int i = 0; i < bookmarkList.length; i++) {
								bookmarkList[i] = new Item(listJson
										.getJSONObject(nameJson.getString(i))
										.getString("resolved_url"),
										listJson.getJSONObject(
												nameJson.getString(i))
												.getString("resolved_title"),
										listJson.getJSONObject(
												nameJson.getString(i)).getInt(
												"time_updated"));
							}
							// Sort bookmarkList based on timestamp, newest first
							Arrays.sort(bookmarkList, new Comparator<Item>() {
								public int compare(Item link1, Item link2) {
									return Double.compare(link2.timeStamp,
											link1.timeStamp);
								}
							});
							adapter = setUpAdapter(bookmarkList);
						} catch (Exception e) {
							// Cancelling with an HTTP 401 message skips onPostExecute and runs
							// onCancelled, which starts OAuth again. Every other failure returns
							// false and shows the error dialog.
							if("401".equals(e.getMessage())) {
							// Token has expired, request again
								cancel(true);
							}
							return false;
						}
						
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (dialog.isShowing())
							dialog.dismiss();
						
						// Only list when succeed otherwise crash
						if (!result) {
							showSimpleAlertDialog("Pocket App Error",
									getString(R.string.error_pocket),
									false);
						} else {
							onCreateDialog();
						}
					}
					
					@Override
					protected void onCancelled() {
						if (dialog.isShowing())
							dialog.dismiss();
						
						// Request the access token again
						hPocket = new HandlePocket();
						hPocket.startOAuth();
					}
				};
				loadTask.execute((Void) null);
			}
		}

		private void onCreateDialog() {
			if (bookmarkList != null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(username + "'s Pocket App");
				alert.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.this.trackEvent("Load", "From File", "Pocket", null);
								
								System.out.println(bookmarkList[which].bookmark);
								new LoadWebpageTask(true).execute(bookmarkList[which].bookmark);
							}
						});

				alert.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Do nothing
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

		private ListAdapter setUpAdapter(final Item[] items) {
			ListAdapter tempAdapter = new ArrayAdapter<Item>(
					MainActivity.this,
					R.layout.library_list, items) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					Item item = items[position];
					String title = item.title;

					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View rowView = inflater.inflate(R.layout.library_list,
							parent, false);
					TextView tVName = (TextView) rowView
							.findViewById(R.id.libraryListFilename),
							tVDate = (TextView) rowView
									.findViewById(R.id.libraryListDate);
					ImageView imageView = (ImageView) rowView
							.findViewById(R.id.libraryListIcon);
					ProgressBar bar = (ProgressBar) rowView
							.findViewById(R.id.book_progress);
					// Pocket rows have no reading progress, so the bar is hidden and the progress
					// text shows the bookmark URL.
					bar.setVisibility(View.GONE);

					TextView tVProgress = (TextView) rowView
							.findViewById(R.id.libraryListProgress);
					tVProgress.setText(item.bookmark);

					tVName.setText(title);
					// Time Stamp is in second, convert to millisecond
					tVDate.setText("Last updated: "
							+ DateFormat.getDateInstance().format(
									new Date(item.timeStamp * 1000)));
					imageView.setImageResource(R.drawable.ic_html_icon);
					return rowView;
				}
			};
			return tempAdapter;
		}

		private class Item {
			String bookmark;
			String title;
			long timeStamp;

			/**
			 * time_updated is read with getInt, so the timestamp arrives here as an int and is
			 * widened to long.
			 */
			Item(String bookmark, String title, int timeStamp) {
				this.bookmark = bookmark;
				this.title = title;
				this.timeStamp = timeStamp;
			}
		}
	}

	class PreviewPageTask extends AsyncTask<Void, Integer, Void> {
		private int page;
		private TextView textView;
		private ProgressDialog dialog;
		
		PreviewPageTask(int page, TextView tV){
			this.page = page;
			this.textView = tV;
		}
		
		@Override
		protected void onPreExecute() {
			// Show progress dialog while the page is not loaded yet
			if(textWithPage.get(page) == null){
				dialog = loadDialog(getString(R.string.loading_page));
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
        protected void onPostExecute(Void result) {
			String tempString = "";
			// Shows at most the first 5 paragraphs of the page followed by "...". Example: a page
			// of 8 paragraphs shows 5. A page of 2 shows both.
			for(int i=0; i<Math.min(5, textWithPage.get(page).size()); i++){
				tempString += textWithPage.get(page).get(i) + "\n\n";
			}
			textView.setText(tempString + "...");
			
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
            super.onPostExecute(result);
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Ask for the page to be loaded and wait until it is there
			while(textWithPage.get(page) == null){
				try {
					needLoadPage = page;
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
	}
}
