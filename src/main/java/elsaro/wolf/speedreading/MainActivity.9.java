package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.plus.Plus;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	private static Pattern pattern;
	public static int timeDelayPause;
    public static int timeDelayPunc;
	
	private ArrayList<WordNode> currentWords;//Current Paragraph Words
	private ArrayList<String> paragraph;
	private ArrayList<Integer> timeRemaining;
	private ArrayList<Integer> pageParaMapping;
	private int currentPara,currentLoad,needLoad,dialogPara,countLoaded,countTime,totalPages;
	private int totalTime;

	private boolean isHiding,isTotalTimer,needUpdateView,isPageProcessReady;
	private Menu mainMenu;
	
	private ProgressBar progressBar;
	private RelativeLayout mainLayout;
	private ImageButton playButton,nextButton,rewButton,backButton,ffButton;
	private TextView WPM,tVL,tVLL,tVM,tVR,tVRR,tVTime,tVPara,tVPage;
	private SeekBar seekBar;
	private Animation fadeOut;
	private SharedPreferences prefs;
	private Map<Integer,ArrayList<WordNode>> everyWords;
	private BackgroundProcessTask BPT;
	private Dialog currentDialog;
	
	private ArrayList<Integer> tempTimeAccurate;
	
	private GoogleApiClient mGoogleApiClient;
	private DriveId mGoogleFileDriveId;
	
	
	class BackgroundProcessTask extends AsyncTask<Void, Integer, Void> {
		private ArrayList<String> tempParagraph; 
		private boolean updateTime=true,forceClose;
		private int size;

		@Override
		protected void onPreExecute() {
			forceClose = false;
			prefs.edit().putBoolean("ForceBPTClose", false).commit();
			needUpdateView = false;
			tempParagraph = paragraph;
			size = tempParagraph.size();
		}

		public void stopUpdateTime() {
			this.updateTime= false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0]==0)
			{
				playButton.setClickable(true);
				UpdateParagraph(0);
			}
			if(values[0]==1)
			{
				countTime++;
				
				// size was fixed in onPreExecute. If paragraph changed length since then, these
				// times belong to another text and are dropped.
				if(updateTime && size==paragraph.size() && !isCancelled())
				{
					// Turn the per-paragraph times into running totals
					for(int i=1;i<size;i++)tempTimeAccurate.set(i, tempTimeAccurate.get(i)+tempTimeAccurate.get(i-1));
					// timeRemaining and tempTimeAccurate are now the same list object.
					timeRemaining = tempTimeAccurate;
					// For example, paragraph times 3,5,2 become 3,8,10, so totalTime is 10. An
					// empty list would make get(-1) throw.
					totalTime = tempTimeAccurate.get(size-1);
					updateTime(0);
					if(isPageProcessReady) tVTime.setTypeface(null, Typeface.BOLD);
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("Speed Read Project","Preloading Done! Wooha~");
			if(forceClose)
			{
				Log.d("Speed Read Project","I Forced Closed LOL!");
				finish();
			}
		}
		
		@Override
		protected void onCancelled(){
			if(forceClose)
			{
				Log.d("Speed Read Project","I Forced Closed LOL!");
				finish();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			currentLoad=currentPara;
			needLoad=currentLoad;
			// currentLoad is the paragraph being processed and needLoad the one expected next. The
			// loop ends when notChargingLoadPara returns -1, every paragraph is loaded, or the
			// task is cancelled.
			while(currentLoad!=-1&& countLoaded<size &&!isCancelled())
			{
				if(currentLoad<size && everyWords.get(currentLoad)==null)
				{
					
						try
						{
							if(size==paragraph.size())everyWords.put(currentLoad, process());
						}
						catch(OutOfMemoryError e)
						{
							// The entry stays null after freeing memory, so the same paragraph is
							// retried on a later pass.
							cleanUpMemory();
						}
					
				
					if(isCancelled())
						return null;
					
					if(everyWords.get(currentLoad)!=null)countLoaded++;
					
					// Only a paragraph finished while still expected moves the cursor forward,
					// wrapping to 0 at the end. A null result means the user jumped elsewhere, so
					// the cursor goes back to needLoad.
					if(currentLoad==needLoad && everyWords.get(currentLoad)!=null){
						// publishProgress(0) runs on the UI thread, which enables play and shows
						// the words.
						if(needUpdateView)
						{
							currentWords=everyWords.get(currentLoad);
							needUpdateView=false;
							publishProgress(0);
						}
						needLoad++;
						currentLoad++;
						if(currentLoad>=size){currentLoad=0;needLoad=0;}
					}
					else
					{
						currentLoad=needLoad;
					}
				}
				else
				{
					needLoad++;
					currentLoad++;
					if(currentLoad>=size){currentLoad=0;needLoad=0;}
				}	
				// countTime counts paragraphs whose time is known. When it equals size, every
				// paragraph time is ready for summing on the UI thread.
				if(countTime==size)publishProgress(1);	
				
				// On battery, only paragraphs within 13 of currentPara are preloaded; -1 stops the
				// loop.
				if(!isPhonePluggedIn(MainActivity.this)) currentLoad = notChargingLoadPara(size);
			}

			return null;
		}

		public ArrayList<WordNode> process()
		{
			String para = tempParagraph.get(currentLoad);
			ArrayList<WordNode> words = new ArrayList<WordNode>();
			
			// These three replacements split brackets away from neighbouring punctuation. For
			// example, "word,(note)next" becomes "word, (note) next" after the whitespace
			// collapse.
			para = para.replaceAll("([\\p{L}\\p{Nd}][^\\w\\s]+)([\\(\\[])", "$1 $2");
			para = para.replaceAll("([^\\w\\s]*)([\\(\\[])\\s*", " $1$2");
			para = para.replaceAll("\\s*([\\)\\]])([^\\w\\s]*)", "$1$2 ");

			para = para.replaceAll("\\s+"," ").trim();
			// An empty paragraph still gets one blank word so the view has something to show. It
			// counts as timed without writing tempTimeAccurate.
			if(para.length()==0)
			{
				words.add(new WordNode(""));
				countTime++;
			}
			else
			{
				WordNode newNode;
				Matcher matcher = pattern.matcher(para);
				String temp;

				int actualTime = 0;
				
				// Stops early once needLoad moves away from this paragraph, which happens when the
				// user jumps.
				while (matcher.find() && currentLoad==needLoad && !isCancelled()) {
					// Another part of the app requests shutdown through this flag. cancel() makes
					// the loop condition fail, and forceClose makes onCancelled call finish().
					if(prefs.getBoolean("ForceBPTClose", false))
					{
						cancel(true);
						forceClose = true;
						continue;
					}
					
					temp = matcher.group();
					if(temp==null || temp.equals(""))continue;
					
					newNode = new WordNode(temp);

					actualTime+=newNode.getTime(true);
					
					// Runtime is cumulative from the paragraph start to the end of this word, plus
					// a pause after each full stop.
					if (newNode.isFullStop()) actualTime+=timeDelayPause;
					newNode.setRuntime(actualTime);
					words.add(newNode);
				}
				// Every paragraph ends with both the punctuation and the pause delay.
				actualTime+=(timeDelayPunc+timeDelayPause);

				if(isCancelled())
				{
					// A null result is never stored in everyWords, so this paragraph is processed
					// again later.
					words=null;
				}
				else if(currentLoad!=needLoad){words = null;}
				else
				{
					if(words.size()==0)words.add(new WordNode(""));
				
					// -1 marks a paragraph whose time is not yet known, so each paragraph is timed
					// and counted only once.
					if(currentLoad<tempTimeAccurate.size() && tempTimeAccurate.get(currentLoad)==-1)
					{
						countTime++;
						tempTimeAccurate.set(currentLoad, actualTime);
					}
				}
			}
			
			return words;
		}
	}
	
	public void startFadeOut()
	{
		View[] allView = {tVPara,tVPage,playButton,nextButton,ffButton,backButton,rewButton,progressBar,seekBar,WPM,(TextView) findViewById(R.id.textView1),tVTime};
		View[] allText = {tVL,tVLL,tVM,tVR,tVRR};
		for(View v : allView)
		{
			v.startAnimation(fadeOut);
			v.setClickable(false);
		}
		seekBar.setEnabled(false);
		for(View v : allText) v.setClickable(false);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide(); 
		
		isHiding = true;
		mainLayout.setClickable(false);
	}
	
	public void stopFadeOut()
	{
		View[] allView = {tVPara,tVPage,playButton,nextButton,ffButton,backButton,rewButton,progressBar,seekBar,WPM,(TextView) findViewById(R.id.textView1),tVTime};
		View[] allText = {tVL,tVLL,tVM,tVR,tVRR};
		
		changePause(true);
		for(View v : allView)
		{
			v.clearAnimation();
			// tVPara stays unclickable until page processing is ready.
			if(v!=tVPara || isPageProcessReady) v.setClickable(true);
		}
		seekBar.setEnabled(true);
		for(View v : allText) v.setClickable(true);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.show(); 
		isHiding = false;
		buttonState();
	}
	
	private void setParagraphDialogText(View paraView,TextView textview){
		if(paraView!=tVPage)
		{
			if(dialogPara==currentPara)
			{
				textview.setText(getSpanString());
			}
			else
			{
				textview.setText(paragraph.get(dialogPara));	
			}
		}
		else
		{
			if(isPageProcessReady)
			{
				int pos = pageParaMapping.get(dialogPara);
				String tempString = "";
				// The last page ends at the final paragraph. At most five paragraphs are
				// previewed, e.g. a page at 20 with the next at 23 shows 20 to 22.
				int posnext = (dialogPara==totalPages-1?paragraph.size():pageParaMapping.get(dialogPara+1));
				for(int i = pos;i<Math.min(pos+5, posnext);i++)
				{
					tempString+=paragraph.get(i)+"\n\n";
				}
				tempString+="...";
				textview.setText(tempString);
			}
			else
			{
				getPagePreview(dialogPara,textview);
			}
		}
	}
	
	private boolean isKindle(final String fileName) {
		return (fileName.endsWith(".azw") || fileName.endsWith("azw3") || fileName.endsWith(".mobi") || fileName.endsWith(".prc"));
	}
	
	private void setDimButtons(boolean dimButtons) {
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// 0 turns the button backlight off and -1 leaves it to the system. The field is read by
		// reflection, and on failure the attributes are applied unchanged.
		float val = dimButtons? 0 : -1;
		try {
			Field buttonBrightness = layoutParams.getClass().getField(
					"buttonBrightness");
			buttonBrightness.set(layoutParams, val);
		} catch (Exception e) {

			e.printStackTrace();
		}
		window.setAttributes(layoutParams);
	}
	
	
	private void changeFont(int font)
	{
		TextView[] allText = {tVL,tVLL,tVM,tVR,tVRR};
		for(TextView v : allText)
		{
			// Values other than 0, 1 or 2 leave the typeface as it is.
			switch(font)
			{
			case 0:
				v.setTypeface(Typeface.DEFAULT);
				break;
			case 1:
				v.setTypeface(Typeface.SERIF);
				break;
			case 2:
				v.setTypeface(Typeface.MONOSPACE);
				break;
			}
		}
	}
	
	
	///Send and get json from endpoint
	private String postJson(String endpoint, JSONObject params)
			throws IOException {
		
		Log.i("Speed Read Project","endpoint = "+endpoint);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Only the connection time is limited to 10 seconds; reading the response is not.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);  // Set the timeout in milliseconds.

		HttpPost httpPost = new HttpPost(endpoint);


		// Set up the header types needed to properly transfer JSON
		try {
			httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
			httpPost.setHeader("X-Accept", "application/json");
			StringEntity se = new StringEntity(params.toString(), "UTF-8");
			httpPost.setEntity(se);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Execute POST
		HttpResponse response = httpClient.execute(httpPost);
		String responseString = EntityUtils.toString(response.getEntity());

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpURLConnection.HTTP_OK) {
			if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				// A 401 clears the stored access token before the status code is thrown as the
				// message.
				prefs.edit().putString("POCKET_ACCESS_TOKEN", null).commit();
			}
			throw new IOException("" + statusCode);
		}

		return responseString;
	}

	public static boolean isPhonePluggedIn(Context context) {
		// A null receiver returns the last sticky battery broadcast without registering anything.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean batteryCharge = (status == BatteryManager.BATTERY_STATUS_CHARGING);

		int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
		boolean acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
		return batteryCharge || usbCharge || acCharge;
	}
	
	/**
	 * Returns the first unloaded index in currentPara..currentPara+12 and also makes it needLoad.
	 * It returns -1 if that window is fully loaded or reaches size, e.g. currentPara=10 and
	 * size=15 with 10..14 loaded.
	 */
	public int notChargingLoadPara(int size)
	{
		int pos = currentPara;
		for(int i=0;i<13;i++)
		{
			if(pos+i<size)
			{
				if(everyWords.get(pos+i)==null){needLoad = pos+i;return pos+i;}	
			}
			else
			{
				return -1;
			}
		}
		return -1;
	}
	
	@SuppressLint("NewApi")
	private void unPauseBPT()
	{
		// A new task is started only when none is running. From Honeycomb on it uses the thread
		// pool so it does not queue behind other AsyncTasks.
		if(BPT.getStatus()!=AsyncTask.Status.RUNNING)
		{
			BPT = new BackgroundProcessTask();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				BPT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
			else
			{
				BPT.execute();
			}
		}
	}
	
	public void switchChapterTime(View v){
		isTotalTimer=!isTotalTimer;
		prefs.edit().putBoolean("isTotalTimer", isTotalTimer).commit();
		updateTime(0);
	}
	
	//Google Drive Thing
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("Speed Read Project","GoogleApiClient connection failed: " + result.toString());
		if (!result.hasResolution()) {
			if(mGoogleApiClient!=null)mGoogleApiClient.disconnect();
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this,0).show();
			return;
		}
		try {
			// 333 is the request code for the resolution result.
			result.startResolutionForResult(this, 333);
		} catch (IntentSender.SendIntentException e) {
			Log.e("Speed Read Project","Exception while starting resolution activity", e);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if(currentDialog!=null) currentDialog.dismiss();
		// A pending GoogleLogout means this connection was opened only to clear the account and
		// disconnect.
		if(prefs.getBoolean("GoogleLogout", false))
		{
			prefs.edit().putBoolean("GoogleLogout", false).commit();
			if(mGoogleApiClient!=null && mGoogleApiClient.isConnected())
			{
				System.out.println("I run!"+mGoogleApiClient.toString());
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				prefs.edit().putBoolean("GoogleLogin", false).commit();
				mainMenu.findItem(R.id.menuLogoutGoogle).setVisible(false);
			}
		}
		else
		{
			if(!prefs.getBoolean("GoogleLogin", false))
			{
				prefs.edit().putBoolean("GoogleLogin", true).commit();
				mainMenu.findItem(R.id.menuLogoutGoogle).setVisible(true);	
			}
			if(mGoogleFileDriveId==null)
			{
				openGDriveFolder();
			}
			else
			{
				DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, mGoogleFileDriveId);
				new loadGDriveFile(file).start();
			}
		}
	}
	
	private void openGDriveFolder()
	{
		String[] mimeType = {
				"text/plain","text/html","text/xml","application/type","application/pdf","application/octet-stream","application/zip","application/epub+zip","application/x-mobipocket-ebook","application/vnd.amazon.ebook"
		        };
		IntentSender intentSender = Drive.DriveApi
			.newOpenFileActivityBuilder()
			.setMimeType(mimeType)
			.build(mGoogleApiClient);
		try {
		    // 222 is the request code for the chosen file.
		    startIntentSenderForResult(
		    	intentSender, 222, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
		    Log.i("Speed Read Project","Failed to launch file chooser.");
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {}
	
	public static class AnalyticsExceptionParser implements ExceptionParser {
		@Override
		public String getDescription(String p_thread, Throwable p_throwable) {
			// The full stack trace is reported instead of a short description.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			p_throwable.printStackTrace(pw);
			return "Thread: " + p_thread + ", Exception: " + sw.toString();
		}
	}
}
