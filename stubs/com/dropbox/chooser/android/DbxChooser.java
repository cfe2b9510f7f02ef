// Stand-in for the Dropbox Chooser: launch() starts, for a result, whatever activity answers
// ACTION_CHOOSE; it answers with the chosen file's Uri as the result Intent's data.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class DbxChooser {
	public static final String ACTION_CHOOSE = "com.dropbox.chooser.android.ACTION_CHOOSE";
	static final String EXTRA_APP_KEY = "appKey";
	static final String EXTRA_RESULT_TYPE = "resultType";

	public enum ResultType {
		FILE_CONTENT
	}

	public static class Result {
		private final Uri link;

		public Result(Intent data) {
			link = data.getData();
		}

		public Uri getLink() {
			return link;
		}
	}

	private final String appKey;
	private ResultType resultType = ResultType.FILE_CONTENT;

	public DbxChooser(String appKey) {
		this.appKey = appKey;
	}

	public DbxChooser forResultType(ResultType resultType) {
		this.resultType = resultType;
		return this;
	}

	public void launch(Activity activity, int requestCode) {
		Intent intent = new Intent(ACTION_CHOOSE).putExtra(EXTRA_APP_KEY, appKey)
				.putExtra(EXTRA_RESULT_TYPE, resultType.name());
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.i("DbxChooser", "Nothing answers " + ACTION_CHOOSE);
		}
	}
}
