/*
 * Builds the Google Analytics exception description from the thread name followed by the
 * throwable's full printed stack trace.
 */
package elsaro.wolf.speedreading;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionFormatter implements com.google.analytics.tracking.android.ExceptionParser {
    @Override
    public String getDescription(String threadname, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return "Thread: " + threadname + ", Exception: " + sw.toString();
    }
}
