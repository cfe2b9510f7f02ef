/*
 * Loads an FB2 book, either plain or as the first entry of a .zip file, into text with "<<Page
 * n>>" markers and passes it to a TextSourceTask. readFileContent reads the raw bytes and
 * detectEncoding finds the charset in the XML declaration. extractText then walks the body's title
 * and text elements. A failure shows a dialog and cancels the task, so onCancelled brings back the
 * previous text and onPostExecute starts no TextSourceTask.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

class Fb2LoadTask extends AsyncTask<Void, Integer, String> {

    final MainActivity activity;
    
    /**
     * Number of leading bytes searched for the encoding declaration.
     */
    private final int headerLength;
    private File file;

    Fb2LoadTask(MainActivity activity, File file) {
        super();
        headerLength = 80;
        this.activity = activity;
        this.file = file;
    }

    @Override
    protected void onPreExecute() {
        if (activity.loadTask != null) activity.loadTask.cancel(true);
        activity.loadTask = this;
    }

    @Override
    protected String doInBackground(Void[] objects) {
        return load(objects);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is in hundredths of a percent; with "#.00", 5 is shown as .05% with no leading
        // zero.
        DecimalFormat formatter = new DecimalFormat("#.00");
        activity.statusText.setText(activity.getString(R.string.loading_file, activity.getString(R.string.fb2)) +
            formatter.format(values[0] / 100.0) + "%");
    }

    @Override
    protected void onPostExecute(String content) {
        activity.loadTask = null;
        if (!isCancelled()) new TextSourceTask(activity, content, 5).execute(file.getAbsolutePath());
    }

    @Override
    protected void onCancelled() {
        // A newer load that cancelled this one is now current and shows its own text.
        if (activity.loadTask != this) return;
        activity.loadTask = null;
        if (activity.paragraphs != null) activity.showEssay();
        else new TextSourceTask(activity, null, 1).execute();
    }

    protected String load(Void[] objects) {
        return readFileContent(file);
    }

    private String readFileContent(File source) {
        ZipFile zf = null;
        InputStream entryStream = null;
        try {
            // a zipped book is read from the archive's first entry
            if (file.getAbsolutePath().endsWith(".zip")) {
                zf = new ZipFile(file);
                entryStream = zf.getInputStream(zf.entries().nextElement());
            } else entryStream = new FileInputStream(file);
            String result = readAll(entryStream);
            entryStream.close();
            if (zf != null) zf.close();
            return extractText(result);
        } catch (FileNotFoundException e) {
            activity.showAndLogDialog(activity.getString(R.string.file_not_found), "", false);
            cancel(true);
        } catch (Exception e) {
            activity.reportException(e, true);
            activity.showAndLogDialog(activity.getString(R.string.error_loading, activity.getString(R.string.fb2)), e.toString(), false);
            cancel(true);
        } catch (OutOfMemoryError e) {
            activity.showAndLogDialog(activity.getString(R.string.out_of_memory), activity.getString(R.string.not_enough_memory), false);
            cancel(true);
        } finally {
            try {
                if (entryStream != null) entryStream.close();
                if (zf != null) zf.close();
            } catch (IOException e) {
            }
        }
        // Reached only after an error has cancelled the task, so onPostExecute never receives this
        // empty result.
        return "";
    }

    private String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte buffer[] = new byte[16384];
        int length;
        // Reads 16 KB chunks until the end of the stream, then decodes all the bytes at once with
        // the declared charset.
        while (true) {
            length = input.read(buffer, 0, buffer.length);
            if (length == -1)
                break;
            baos.write(buffer, 0, length);
        }
        baos.flush();
        byte content[] = baos.toByteArray();
        return new String(content, detectEncoding(content));
    }

    // reads the encoding declared in the XML header
    private String detectEncoding(byte[] content) throws IOException {
        // ISO-8859-1 maps each byte to one character, so the header can be searched whatever the
        // file's real encoding. A file shorter than 80 bytes makes this constructor throw, and
        // readFileContent reports that as a load error.
        String header = new String(content, 0, headerLength, "ISO-8859-1");
        Matcher m = Pattern.compile("(?i).*encoding=[\"'](.*?)[\"'].*").matcher(header.toString());
        if (m.find()) return m.group(1);
        // A missing declaration is a load error, and so is an unknown charset name when readAll
        // decodes.
        throw new IOException(activity.getString(R.string.invalid_encoding));
    }

    /**
     * Takes the book title from book-title, then builds one page per title inside the body, each
     * page holding the title and the text elements that follow it.
     */
    private String extractText(String htmlText) {
        StringBuilder rawText = new StringBuilder();
        int pageNumber = 0;
        long textLength = htmlText.length();
        int iterator = 0;
        boolean bodyFlag = false;
        boolean titleFlag = false;
        activity.essayTitle = "";
        if (textLength == 0) return "(no text)";

        Matcher matcher = Pattern.compile("(?si)<book-title>(.+?)<\\/book-title>").matcher(htmlText);
        if (matcher.find(0)) activity.essayTitle = matcher.group(1);
        else activity.essayTitle = "";

        // Matches a body start tag, a bare <title> tag, or a whole p, subtitle, cite, text-author,
        // poem or table element. Matches before the first body start tag are ignored.
        Pattern pattern = Pattern.compile("(?si)(<body.*?>|<title>|<(p|subtitle|cite|text-author|poem|table)>(.+?)<(\\/\\2>))");
        matcher = pattern.matcher(htmlText);
        while (matcher.find()) {
            if (matcher.group(0).startsWith("<body")) bodyFlag = true;
            if (bodyFlag) {
                String line;
                if (matcher.group(0).equals("<title>")) { // each title starts a new page; its first line is upper-cased
                    ++pageNumber;
                    activity.pageCount = pageNumber;
                    rawText.append("<<Page " + pageNumber + ">>\n");
                    titleFlag = true;
                } else {
                    if (titleFlag) {
                        // The element right after a title is upper-cased before Html.fromHtml
                        // converts it.
                        line = matcher.group(0).toUpperCase(Locale.getDefault());
                        titleFlag = false;
                    } else line = matcher.group(0);
                    rawText.append(Html.fromHtml(line).toString() + "\n");
                }
                ++iterator;
                // Every 43rd match inside the body reports progress in hundredths of a percent of
                // the text length.
                if (iterator % 43 == 0) publishProgress((int) ((matcher.start() * 10000L) / textLength));
            }
        }
        return rawText.toString();
    }

}
