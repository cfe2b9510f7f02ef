package elsaro.wolf.speedreading.library;

import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.drive.DriveId;

public class DriveBookmarkLoader implements com.google.android.gms.common.api.m, com.google.android.gms.common.api.n{

	Library library;
	com.google.android.gms.common.api.k client; 
	/**
	 * Stays null until DriveQueryCallback finds the bookmarks file by name.
	 */
	DriveId driveId = null;
	private final com.google.android.gms.common.api.s queryCallback = new DriveQueryCallback(this);
	private final com.google.android.gms.common.api.s readCallback = new DriveReadCallback(this);

	public DriveBookmarkLoader(Library library) {
		this.library = library;
	}

	/**
	 * Runs twice per download. The first call only connects; the query callback then sets driveId
	 * and calls this again to read the file.
	 */
	public void connectAndDownload() {
		// Built once and reused on later calls.
		if (client == null) {
			client = new com.google.android.gms.common.api.l(library).a(com.google.android.gms.drive.a_2.f)
					.a(com.google.android.gms.plus.d.c).a(com.google.android.gms.drive.a_2.b)
					.a(com.google.android.gms.drive.a_2.c)
					.a((com.google.android.gms.common.api.m) this).a((com.google.android.gms.common.api.n) this).b();
		}
		if( !client.c()) {
			// Connect first
				client.a();
		} else {
			// open the bookmarks file read-only
			com.google.android.gms.drive.a_2.h.a(client, driveId)
		    .a(client, 268435456, null)
		    .a(readCallback);//queue read callback
		}
	}

	// Connection failed
	@Override
	public void a(com.google.android.gms.common.a_2 result) {
		if (!result.a()) {
			// Error starting API
			if (client != null) {
				client.b();
			}
			com.google.android.gms.common.e.a(result.b(),
					library, 0).show();
		} else {
			try {
				// 333 is this loader's request code; the uploader uses 444.
				result.a(library, 333);
			} catch (IntentSender.SendIntentException e) {
				// Resolution could not be started
			}
		}
	
		
	}

	// Connected
	@Override
	public void a(Bundle connectionHint) {
		System.out.println("I mCon");
		// The query is queued on every connect, and its callback decides whether to download.
		com.google.android.gms.drive.a_2.h.b(client).a(client).a(queryCallback);//queue query callback
	}

	// Connection suspended
	@Override
	public void b(int cause) {
		System.out.println("I mDou");
	}
	
	public void showMessage(String message) {
	    Toast.makeText(library, message, Toast.LENGTH_LONG).show();
	}

}
