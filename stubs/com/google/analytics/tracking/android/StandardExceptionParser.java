// Stand-in for Google Analytics v3's StandardExceptionParser: a one-line exception description.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {

	/**
	 * The context and package list only narrow which stack frame the library names; this
	 * stand-in names the top frame of the root cause.
	 */
	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	@Override
	public String getDescription(String threadName, Throwable throwable) {
		Throwable cause = throwable;
		while (cause.getCause() != null && cause.getCause() != cause)
			cause = cause.getCause();
		StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
		StackTraceElement[] frames = cause.getStackTrace();
		if (frames.length > 0) {
			StackTraceElement top = frames[0];
			description.append(" (@").append(top.getClassName()).append(':')
					.append(top.getMethodName()).append(':').append(top.getLineNumber()).append(')');
		}
		if (threadName != null)
			description.append(" {").append(threadName).append('}');
		return description.toString();
	}
}
