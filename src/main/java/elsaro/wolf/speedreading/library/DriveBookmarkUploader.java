/*
 * Writes bookmarksText into the bookmarks file in the Google Drive app folder, updating the file
 * when its driveId is known and creating it otherwise. connectAndUpload builds the client once and
 * connects it. When already connected, it obtains contents and hands them to DriveCreateCallback.
 * That callback writes the text and then either commits through updateCallback or creates the file
 * through createNewFileCallback. driveFile is the state shared with DriveCreateCallback: it is set
 * only on the update path, and its presence picks commit over create.
 */
package elsaro.wolf.speedreading.library;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.plus.Plus;

/**
 * Uploads bookmarksText to the bookmarks file on Google Drive. On connect it queues a query
 * handled by DriveUploadQueryCallback.
 */
public class DriveBookmarkUploader implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{
	/**
	 * Set at construction and written as the whole file content by DriveCreateCallback.
	 */
	String bookmarksText;
	Activity activity;
	GoogleApiClient apiClient;
	/**
	 * Null means no existing file is known, so connectAndUpload asks for new contents instead of
	 * opening a file.
	 */
	DriveId driveId=null;
	private final ResultCallback createCallback = new DriveCreateCallback(this);
	/**
	 * Package-visible because DriveCreateCallback queues this and createNewFileCallback after
	 * writing.
	 */
	final ResultCallback updateCallback =new DriveUpdateCallback(this);
	final ResultCallback createNewFileCallback = new DriveCreateFileCallback(this);
	private final ResultCallback queryCallback= new DriveUploadQueryCallback(this);
	DriveFile driveFile;
	public DriveBookmarkUploader(Activity activity, String bookmarksText){
		this.bookmarksText=bookmarksText;
		this.activity=activity;
	}
	
	
	
	public void connectAndUpload() {
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(activity)
					.addApi(Drive.API)
					.addApi(Plus.API)
					.addScope(Drive.SCOPE_FILE)
					.addScope(Drive.SCOPE_APPFOLDER)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		if (!apiClient.isConnected()) {
			// Connect first
			apiClient.connect();
		} else {
			if(driveId!=null){
				// open the existing bookmarks file write-only
				driveFile=Drive.DriveApi.getFile(apiClient, driveId);
				driveFile.openContents(apiClient, DriveFile.MODE_WRITE_ONLY, null)
				.setResultCallback(createCallback);
			}else Drive.DriveApi.newContents(apiClient).setResultCallback(createCallback);
		}
	}
	
	// Connection failed
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!result.hasResolution()) {
			// Error starting API
			if (apiClient != null) {
				apiClient.disconnect();
			}
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
					activity, 0).show();
		} else {
			try {
				// Request code 444 returns the resolution result to the activity's
				// onActivityResult.
				result.startResolutionForResult(activity, 444);
			} catch (IntentSender.SendIntentException e) {
				// Resolution could not be started: show the error as when there is none
				GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
						activity, 0).show();
			}
		}
		
	}

	// Connected
	@Override
	public void onConnected(Bundle connectionHint) {
		Drive.DriveApi.getAppFolder(apiClient).listChildren(apiClient).setResultCallback(queryCallback);
	}

	// Connection suspended
	@Override
	public void onConnectionSuspended(int cause) {
		System.out.println("I mDou");
	}
	
	public void showMessage(String message) {
	    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
	
}
