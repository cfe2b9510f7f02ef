/*
 * Downloads the bookmarks file from the Google Drive app folder in two passes over
 * connectAndDownload. The first call builds and connects the client, and onConnected lists the app
 * folder. When DriveQueryCallback finds the file, it stores the driveId and calls
 * connectAndDownload again. That second call finds the client connected and opens the file
 * read-only, and DriveReadCallback hands its text to the library and disconnects. Failed steps
 * show a toast, while connection failures show a Play Services error dialog or start a resolution.
 */
package elsaro.wolf.speedreading.library;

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

public class DriveBookmarkLoader implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	Library library;
	GoogleApiClient client; 
	/**
	 * Null until DriveQueryCallback finds the file; connectAndDownload needs it set whenever the
	 * client is already connected.
	 */
	DriveId driveId = null;
	private final ResultCallback queryCallback = new DriveQueryCallback(this);
	private final ResultCallback readCallback = new DriveReadCallback(this);

	public DriveBookmarkLoader(Library library) {
		this.library = library;
	}

	public void connectAndDownload() {
		// The client is built once per loader, so a repeated call reuses it along with its
		// registered callbacks.
		if (client == null) {
			client = new GoogleApiClient.Builder(library).addApi(Drive.API)
					.addApi(Plus.API).addScope(Drive.SCOPE_FILE)
					.addScope(Drive.SCOPE_APPFOLDER)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
		if( !client.isConnected()) {
			// Connect first
				client.connect();
		} else {
			// open the bookmarks file read-only
			Drive.DriveApi.getFile(client, driveId)
		    .openContents(client, DriveFile.MODE_READ_ONLY, null)
		    .setResultCallback(readCallback);//queue read callback
		}
	}

	// Connection failed
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!result.hasResolution()) {
			// Error starting API
			if (client != null) {
				client.disconnect();
			}
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
					library, 0).show();
		} else {
			try {
				// The resolution runs as an activity started from library, and its result is
				// delivered to library's onActivityResult with request code 333.
				result.startResolutionForResult(library, 333);
			} catch (IntentSender.SendIntentException e) {
				// Resolution could not be started: show the error as when there is none
				GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
						library, 0).show();
			}
		}
	
		
	}

	// Connected
	@Override
	public void onConnected(Bundle connectionHint) {
		System.out.println("I mCon");
		Drive.DriveApi.getAppFolder(client).listChildren(client).setResultCallback(queryCallback);//queue query callback
	}

	// Connection suspended
	@Override
	public void onConnectionSuspended(int cause) {
		System.out.println("I mDou");
	}
	
	public void showMessage(String message) {
	    Toast.makeText(library, message, Toast.LENGTH_LONG).show();
	}

}
