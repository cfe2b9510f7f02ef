// Stand-in for Google Analytics v3's ExceptionReporter: logs an uncaught exception as a hit,
// then hands it on to the handler it replaced.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final EasyTracker tracker;
	private final Thread.UncaughtExceptionHandler original;
	private ExceptionParser exceptionParser;

	ExceptionReporter(EasyTracker tracker, Thread.UncaughtExceptionHandler original,
			Context context) {
		this.tracker = tracker;
		this.original = original;
		this.exceptionParser = new StandardExceptionParser(context, null);
	}

	public void setExceptionParser(ExceptionParser exceptionParser) {
		this.exceptionParser = exceptionParser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		tracker.send(MapBuilder.createException(
				exceptionParser.getDescription(thread.getName(), throwable), true).build());
		if (original != null) {
			original.uncaughtException(thread, throwable);
		} else {
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			throwable.printStackTrace();
		}
	}
}
