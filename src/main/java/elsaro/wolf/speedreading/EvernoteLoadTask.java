/*
 * Turns an Evernote note's HTML, passed to execute, into plain text with "<<Page n>>" markers and
 * hands it to a TextSourceTask. onPreExecute makes this task activity.loadTask in place of any
 * running load. extractText runs in the background and reports progress in hundredths of a
 * percent, and onPostExecute picks the source type from the URL scheme.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;
import android.text.Html;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EvernoteLoadTask extends AsyncTask<String, Integer, String> {

    final MainActivity activity;
    
    private String url;
    private String title;

    EvernoteLoadTask(MainActivity activity, String url, String title) {
        super();
        this.activity = activity;
        this.url = url;
        this.title = title;
    }

    @Override
    protected void onPreExecute() {
        if (activity.loadTask != null) activity.loadTask.cancel(true);
        activity.loadTask = this;
        activity.statusText.setText(activity.getString(R.string.decoding, activity.getString(R.string.evernote)));
        activity.statusText.setClickable(false);
    }

    @Override
    protected String doInBackground(String[] objects) {
        return decode(objects);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        DecimalFormat formatter = new DecimalFormat("0.00");
        // values[0] is in hundredths of a percent, so 4567 is shown as 45.67%.
        activity.statusText.setText(activity.getString(R.string.decoding, activity.getString(R.string.evernote)) +
            formatter.format(values[0] / 100.0) + "%");
    }

    @Override
    protected void onPostExecute(String content) {
        activity.loadTask = null;
        if (!isCancelled()) {
            // Web URLs go to source type 10; other note references get an "evernote:" prefix and
            // type 9.
            if (url.startsWith("https://")) {
                new TextSourceTask(activity, content, 10).execute(url);
            } else {
                new TextSourceTask(activity, content, 9).execute("evernote:" + url);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // A newer load that cancelled this one has taken its place.
        if (activity.loadTask != this) return;
        activity.loadTask = null;
        // If no text was loaded before, a TextSourceTask with no content and type 1 is started.
        if (activity.paragraphs != null) activity.showEssay();
        else new TextSourceTask(activity, null, 1).execute();
    }

    protected String decode(String[] params) {
        return extractText(params[0]);
    }

    /**
     * Walks p, h-digit, li and span elements in document order. Headings start a new page and are
     * upper-cased, list items get a bullet, and empty elements are dropped. The output always
     * begins with "<<Page 1>>" and the note title, so markers are written only from the second
     * heading on.
     */
    private String extractText(String htmlText) {
        StringBuilder rawText = new StringBuilder();
        String line = "";
        long textLength = htmlText.length();
        int elementCount = 0;
        int pageNumber = 0;
        activity.essayTitle = "";

        // An empty note yields a placeholder with no page marker.
        if (textLength == 0) return "(no text)";

        htmlText = htmlText.replaceAll("<\\?xml.*?>", "").replaceAll("<!DOCTYPE.*dtd\">", "")
            .replaceAll("<en-media.*?\\/en-media>", "")
            .replaceAll("<\\s*a", " <a");
        activity.essayTitle = title;

        // Case-insensitive and dot-all, so an element may span lines; each match runs to the first
        // closing tag with the same name.
        Pattern pattern = Pattern.compile("(?si)<(p|h\\d|li|span)(.+?)(\\/\\1>)");
        Matcher matcher = pattern.matcher(htmlText);
        Pattern boldPattern = Pattern.compile("<b>(.+?)<\\/b>");
        Matcher boldMatcher = null;
        while (matcher.find()) {
            boolean isHeading = false;
            // Every 13th element reports its start offset as a share of the text in hundredths of
            // a percent; the long multiplication keeps start * 10000 from overflowing int.
            elementCount++; if (elementCount % 13 == 0) publishProgress((int) ((matcher.start() * 10000L) / textLength));
            // headings and bold paragraphs start a new page
            if (matcher.group(1).startsWith("h")) {
                isHeading = true;
                line = Html.fromHtml(matcher.group(0)).toString();
            } else {
                if (boldMatcher != null) boldMatcher.reset();
                boldMatcher = boldPattern.matcher(matcher.group(0));
                if (boldMatcher.find()) {
                    line = Html.fromHtml(boldMatcher.group(0)).toString();
                    // Only a paragraph that is bold as a whole is a heading.
                    isHeading = line.trim().equals(Html.fromHtml(matcher.group(0)).toString().trim());
                }
            }
            if (isHeading) {
                ++pageNumber;
                activity.pageCount = pageNumber;
                if (pageNumber > 1) rawText.append("<<Page " + pageNumber + ">>\n");
                rawText.append(line.toUpperCase(Locale.getDefault()) + "\n");
            } else {
                if (matcher.group(1).equals("li")) rawText.append("\u2022 ");
                line = Html.fromHtml(matcher.group(0)).toString().trim();
                if (!line.equals("")) {
                    rawText.append(line + "\n");
                }
            }
        }
        line = rawText.toString();
        // If no element produced text, the whole HTML is converted instead.
        if (line.trim().equals(""))
            return "<<Page 1>>\n" + activity.essayTitle + "\n" + Html.fromHtml(htmlText).toString();
        else return "<<Page 1>>\n" + activity.essayTitle + "\n" + line;
    }

}
