package elsaro.wolf.speedreading.library;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.drive.DriveId;

/**
 * Uploads bookmarksText to the bookmarks file on Google Drive. On connect it queues a query
 * handled by DriveDownloadCallback.
 */
public class DriveBookmarkUploader implements com.google.android.gms.common.api.m,com.google.android.gms.common.api.n{
	String bookmarksText;
	Activity activity;
	com.google.android.gms.common.api.k apiClient;
	/**
	 * While null, connectAndUpload takes the new-contents path.
	 */
	DriveId driveId=null;
	private final com.google.android.gms.common.api.s createCallback = new DriveCreateCallback(this);
	/**
	 * Package-visible because DriveCreateCallback queues these callbacks.
	 */
	final com.google.android.gms.common.api.s updateCallback =new DriveUpdateCallback(this);
	final com.google.android.gms.common.api.s createNewFileCallback = new DriveCreateFileCallback(this);
	private final com.google.android.gms.common.api.s queryCallback= new DriveDownloadCallback(this);
	com.google.android.gms.drive.i driveFile;
	public DriveBookmarkUploader(Activity activity, String bookmarksText){
		this.bookmarksText=bookmarksText;
		this.activity=activity;
	}
	
	
	
	public void connectAndUpload() {
		if (apiClient == null) {
			apiClient = new com.google.android.gms.common.api.l(activity)
					.a(com.google.android.gms.drive.a_2.f)
					.a(com.google.android.gms.plus.d.c)
					.a(com.google.android.gms.drive.a_2.b)
					.a(com.google.android.gms.drive.a_2.c)
					.a((com.google.android.gms.common.api.m) this)
					.a((com.google.android.gms.common.api.n) this)
					.b();
		}
		if (!apiClient.c()) {
			// Connect first
			apiClient.a();
		} else {
			// Either branch ends in DriveCreateCallback, which writes the text.
			if(driveId!=null){
				// open the existing bookmarks file write-only
				driveFile=com.google.android.gms.drive.a_2.h.a(apiClient, driveId);
				// Keeping driveFile makes DriveCreateCallback update this file instead of creating
				// a new one.
				driveFile.a(apiClient, 536870912, null)
				.a(createCallback);
			}else com.google.android.gms.drive.a_2.h.a(apiClient).a(createCallback);
		}
	}
	
	// Connection failed
	@Override
	public void a(com.google.android.gms.common.a_2 result) {
		if (!result.a()) {
			// Error starting API
			if (apiClient != null) {
				apiClient.b();
			}
			com.google.android.gms.common.e.a(result.b(),
					activity, 0).show();
		} else {
			try {
				// 444 is this uploader's request code; the loader uses 333.
				result.a(activity, 444);
			} catch (IntentSender.SendIntentException e) {
				// Resolution could not be started
			}
		}
		
	}

	// Connected
	@Override
	public void a(Bundle connectionHint) {
		com.google.android.gms.drive.a_2.h.b(apiClient).a(apiClient).a(queryCallback);
	}

	// Connection suspended
	@Override
	public void b(int cause) {
		System.out.println("I mDou");
	}
	
	public void showMessage(String message) {
	    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
	
}
