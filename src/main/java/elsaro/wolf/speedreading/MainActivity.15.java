package elsaro.wolf.speedreading;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	public static int timeDelayPause;

	private boolean isPause;
	private int needLoad;
	private RelativeLayout mainLayout;
	private ArrayList<WordNode> currentWords;
	private Map<Integer, ArrayList<WordNode>> everyWords;
	private ImageButton playButton;
	private Menu mainMenu;

	/**
	 * Re-runs a menu action by id when posted later.
	 */
	private class keepPopUp implements Runnable {
		private int id;

		keepPopUp(int input) {
			id = input;
		}

		@Override
		public void run() {
			mainMenu.performIdentifierAction(id, 0);
		}
	}

	private class loadGDriveFile {
		private String filenameString;
		private ProgressDialog progressDialog;
		private File myFile = null;
		private DriveFile file;

		private loadGDriveFile(DriveFile file) {
			this.file = file;
		}

		private void showDialog() {
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getString(R.string.load_from,
					getString(R.string.gdrive)));
			progressDialog.setInverseBackgroundForced(true);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}

		/**
		 * Fills filenameString asynchronously; it stays unset if the metadata request fails.
		 */
		private void getName() {
			file.getMetadata(mGoogleApiClient).setResultCallback(
					new ResultCallback<DriveResource.MetadataResult>() {
						@Override
						public void onResult(DriveResource.MetadataResult result) {
							if (result.getStatus().isSuccess()) {
								Metadata mMetadata = result.getMetadata();
								filenameString = mMetadata.getTitle();
							}
						}
					});
		}

		private void start() {
			// show dialog
			showDialog();
			// Create a progress listener.
			DriveFile.DownloadProgressListener listener = new DriveFile.DownloadProgressListener() {
				@Override
				public void onProgress(long bytesDownloaded, long bytesExpected) {
					// Update progress dialog with the latest progress.
					int progress = (int) (bytesDownloaded * 50 / bytesExpected);
					progressDialog.setProgress(progress);
				}
			};
			// get the name of file
			getName();
			// Open a file using a DriveFile resource.
			file.openContents(mGoogleApiClient,
					DriveFile.MODE_READ_ONLY, listener).setResultCallback(
					new ResultCallback<DriveApi.ContentsResult>() {
						@Override
						public void onResult(DriveApi.ContentsResult result) {
							if (!result.getStatus().isSuccess()) {
								showSimpleAlertDialog(
										getString(R.string.error),
										getString(R.string.error_loading,
												getString(R.string.gdrive)),
										false);
								return;
							}
							InputStream ins = result.getContents().getInputStream();
							try {
								File mPath = new File(Environment
										.getExternalStorageDirectory(),
										"Google Drive");
								if (!mPath.exists()) {
									mPath.mkdirs();
								}
								File target = new File(mPath, filenameString);
								String basePath = mPath.getCanonicalPath()
										+ File.separator;
								// The title comes from Drive metadata, so a name whose canonical
								// path falls outside the "Google Drive" folder (for example one
								// holding "..") is rejected here; the catch below then reports a
								// load error.
								if (!target.getCanonicalPath().startsWith(
										basePath)) {
									throw new IOException(
											"Invalid file name: "
													+ filenameString);
								}
								// myFile is set only after the path check passes, so a rejected
								// name never reaches loadFileFromPath.
								myFile = target;
								FileOutputStream fos = new FileOutputStream(
										myFile);
								byte[] buf = new byte[8192];
								int bytesRead;
								// Copies in 8 KB chunks until read reports no more bytes.
								while ((bytesRead = ins.read(buf)) > 0) {
									fos.write(buf, 0, bytesRead);
								}
								// Close stream
								ins.close();
								fos.close();
							} catch (Exception e) {
								// Dismiss Dialog
								progressDialog.dismiss();
								// Show error if the file can't be loaded
								showSimpleAlertDialog(
										getString(R.string.error),
										getString(R.string.error_loading,
												getString(R.string.gdrive)),
										false);
							}
							// Dismiss Dialog
							progressDialog.dismiss();
							if (myFile != null)
								loadFileFromPath(myFile.getAbsolutePath());
						}
					});

			mGoogleFileDriveId = null;
		}
	}

	/**
	 * Writes the text with its page to the given file off the UI thread.
	 */
	class SaveTextTask extends AsyncTask<Void, Integer, Void> {
		private File mPath;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			Toast toast = Toast.makeText(getBaseContext(),
					getString(R.string.saved_file_to, mPath.getAbsolutePath()),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
			// The saved path becomes the current file and is persisted with the preferences.
			currentFilename = mPath.getAbsolutePath();
			savePreferences();
		}

		SaveTextTask(File mPath) {
			this.mPath = mPath;
		}

		@Override
		protected Void doInBackground(Void... params) {
			saveFile(mPath);
			return null;
		}

		private void saveFile(File file) {
			// we can write now
			try {
				FileOutputStream fout = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fout);
				osw.write(saveTextWithPage());
				osw.flush();
				osw.close();
			} catch (IOException e) {
				showSimpleAlertDialog(
						getString(R.string.error_saving_file),
						getString(R.string.cannot_write_to_file), false);
				// Cancelling keeps onPostExecute from running, so a failed write is not reported
				// as saved or stored as the current file.
				cancel(true);
			}
		}
	}

	private int LAG_TIME = 200;
	private Handler mHandler = new Handler();

	private String currentFilename = "";

	/**
	 * Waits for paragraph waitPos to be loaded, then shows it and, for PAUSE or PLAY, schedules
	 * the next word.
	 */
	class Waiting implements Runnable {
		private static final int NONE = 0;
		private static final int PAUSE = 1;
		private static final int PLAY = 2;

		private int waitPos;
		private int loadPos;
		private int type;

		Waiting(int wait, int pos, int t) {
			waitPos = wait;
			loadPos = pos;
			type = t;
		}

		@Override
		public void run() {
			// Taken before waiting for the paragraph, so time spent waiting counts against the
			// postAtTime delay rather than adding to it.
			long timeup = SystemClock.uptimeMillis();
			unPauseBPT();
			if (everyWords.get(waitPos) == null) {
				playButton.setEnabled(false);
				mainLayout.setClickable(false);
				needLoad = waitPos;
			}
			// wait until the requested paragraph has been loaded
			while (everyWords.get(waitPos) == null) {
				try {
					needLoad = waitPos;
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Controls stay disabled while the view is hiding.
			if (!isHiding) {
				playButton.setEnabled(true);
				mainLayout.setClickable(true);
			}
			currentWords = everyWords.get(waitPos);
			// NONE repositions the paragraph; PAUSE and PLAY keep the current position.
			if (type != PAUSE && type != PLAY) {
				// A loadPos of -1 selects the last word of the paragraph.
				if (loadPos == -1) {
					UpdateParagraph(currentWords.size() - 1);
				} else {
					UpdateParagraph(loadPos);
				}
			}
			if (type == PAUSE) {
				updateTextEmpty();
				if (!isPause) {
					if (havePunctuation)
						mHandler.postAtTime(runnable, LAG_TIME * timeDelayPause
								/ 10 + timeup);
					else
						mHandler.postAtTime(runnable, LAG_TIME + timeup);
				}
			}
			if (type == PLAY) {
				updateTextEmpty();
				mHandler.postDelayed(runnable, LAG_TIME * 3);
			}
		}
	}

	private boolean havePunctuation;
	private boolean isHiding;

	private GoogleApiClient mGoogleApiClient;
	private DriveId mGoogleFileDriveId;
}
