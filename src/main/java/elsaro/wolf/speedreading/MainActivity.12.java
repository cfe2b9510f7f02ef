package elsaro.wolf.speedreading;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private TextView tVPara;

    private ArrayList<String> paragraph;
    private String currentTitle = "";
    private int totalPages;

    private BufferedReader bufferedReader;
    private AsyncTask currentlyRunning;

    private static Pattern pattern;

    class LoadFB2Task extends AsyncTask<Void, Integer, String> {
        private File mPath;
        // Number of leading bytes searched for the XML encoding declaration
        private final int MAX_XMLINFO_SIZE = 80;
        LoadFB2Task(File path) {
            mPath = path;
        }
        @Override
        protected void onPreExecute() {
            // Only one load task runs at a time. Starting a new one cancels the one recorded in
            // currentlyRunning.
            if(currentlyRunning != null)
                currentlyRunning.cancel(true);
            currentlyRunning = this;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            DecimalFormat dFormat = new DecimalFormat("#.00");
            tVPara.setText(getString(R.string.loading_file, getString(R.string.fb2)) + dFormat.format(values[0] / 100.0) + "%");
        }
        @Override
        protected void onPostExecute(String output) {
            currentlyRunning = null;
            // A cancelled task must not replace the text, because a newer task or onCancelled
            // handles the display.
            if(isCancelled())
                return;
            new LoadStringTask(output, 5).execute(mPath.getAbsolutePath());
        }
        @Override
        protected void onCancelled() {
            currentlyRunning = null;
            // After a cancel, the previously loaded paragraph is shown again if there is one.
            if(paragraph != null)
                setParaText();
            else new LoadStringTask(null, 1).execute();
        }
        @Override
        protected String doInBackground(Void... params) {
            return loadFile(mPath);
        }
        private String loadFile(File mPath) {
            ZipFile zipFile = null;
            try {
                InputStream input;
                if(mPath.getAbsolutePath().endsWith(".zip")) {
                    zipFile = new ZipFile(mPath);
                    // Only the first entry of the archive is read, and an archive with no entries
                    // throws from nextElement().
                    ZipEntry entry = zipFile.entries().nextElement();
                    input = zipFile.getInputStream(entry);
                } else {
                    input = new FileInputStream(mPath);
                }
                String xml = readInputStream(input);
                input.close();
                if(zipFile != null)
                    zipFile.close();
                return parse(xml);
            } catch (FileNotFoundException e) {
                showSimpleAlertDialog(getString(R.string.file_not_found),"",false);
                cancel(true);
            } catch (Exception e) {
                sendException(e);
                showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.fb2)),e.toString(),false);
                cancel(true);
            } catch (OutOfMemoryError e) {
                showSimpleAlertDialog(getString(R.string.out_of_memory),getString(R.string.not_enough_memory),false);
                cancel(true);
            }
            return "";
        }
        private String readInputStream(InputStream input) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int nRead;
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            byte[] byteArray = buffer.toByteArray();
            return new String(byteArray,getXmlEncoding(byteArray));
        }
        private String getXmlEncoding(byte[] byteArray) throws IOException {
            // ISO-8859-1 maps every byte to one character, so the header decodes whatever the real
            // encoding is. Only the first MAX_XMLINFO_SIZE bytes are searched.
            String xmlHeader = new String(byteArray, 0, MAX_XMLINFO_SIZE, "ISO-8859-1");
            // The pattern has no line-spanning flag, but find() only needs a match inside the
            // first line. Group 1 is the text between the first pair of quotes after "encoding=".
            Matcher matcher = Pattern.compile("(?i).*encoding=[\"\'](.*?)[\"\'].*").matcher(xmlHeader.toString());
            if (matcher.find())
                return matcher.group(1);
            // An FB2 file without an encoding declaration is rejected rather than decoded with a
            // default charset.
            throw new IOException(getString(R.string.invalid_encoding));
        }
        private String parse(String xml) {
            StringBuilder sssBuilder = new StringBuilder();
            int count = 0;
            long size = xml.length();
            Matcher matcher;
            Pattern pattern;
            String tempString;
            boolean htmlBody =false,gotTitle = false;
            currentTitle = "";
            if(size != 0) {
                int pagenum = 0;
                pattern = Pattern.compile("(?si)<book-title>(.+?)<\\/book-title>");
                matcher = pattern.matcher(xml);
                if (matcher.find(0))
                    currentTitle = matcher.group(1);
                else
                    currentTitle = "";
                pattern = Pattern.compile("(?si)(<body>|<title>|<p>(.+?)<\\/p>)");
                matcher = pattern.matcher(xml);
                while (matcher.find()) {
                    // Elements before <body> are ignored, so <title> and <p> in the description
                    // header produce no output.
                    if(matcher.group(0).equals("<body>"))
                        htmlBody=true;
                    if(htmlBody) {
                        // Each <title> opens a new page, and totalPages tracks the highest page
                        // number so far.
                        if(matcher.group(0).equals("<title>")) {
                            pagenum++;
                            totalPages = pagenum;
                            sssBuilder.append("<<Page " + pagenum + ">>\n");
                            gotTitle = true;
                        } else {
                            // Only the first paragraph after a title is uppercased, so the title's
                            // own text becomes the page heading.
                            if (gotTitle) {
                                tempString = matcher.group(0).toUpperCase(Locale.getDefault());
                                gotTitle = false;
                            }
                            else tempString = matcher.group(0);
                            sssBuilder.append(Html.fromHtml(tempString).toString() + "\n");
                        }
                        count++;
                        // Publishing only every 43rd match limits UI updates on large books.
                        if (count % 43 == 0)
                            publishProgress((int) (matcher.start() * 10000L / size));
                    }
                }
                return sssBuilder.toString();
            } else return "(no text)";
        }
    }

    class LoadFileTask extends AsyncTask<Void, Integer, String> {
        private File mPath;
        LoadFileTask(File path) {
            mPath = path;
        }
        @Override
        protected void onPreExecute() {
            if(currentlyRunning != null)
                currentlyRunning.cancel(true);
            currentlyRunning = this;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            DecimalFormat dFormat = new DecimalFormat("#.00");
            tVPara.setText(getString(R.string.loading_file, getString(R.string.text)) + dFormat.format(values[0]/100.0) + "%");
        }
        @Override
        protected void onPostExecute(String output) {
            currentlyRunning = null;
            if(isCancelled())
                return;
            new LoadStringTask(output, 2).execute(mPath.getAbsolutePath());
        }
        @Override
        protected void onCancelled() {
            currentlyRunning = null;
            if(paragraph != null)
                setParaText();
            else new LoadStringTask(null, 1).execute();
        }
        @Override
        protected String doInBackground(Void... params) {
            return loadFile(mPath);
        }
        private String loadFile(File mPath) {
            try {
                bufferedReader = new BufferedReader(new FileReader(mPath));
                if (bufferedReader != null) {
                    long filesize = mPath.length();
                    // The builder is presized to the file length, which is at least the character
                    // count for single-byte text.
                    StringBuilder sss = new StringBuilder((int) filesize);
                    int count = 0;
                    String temp = bufferedReader.readLine();
                    // Replace a byte order mark on the first line
                    if(temp != null && temp.indexOf('\uFEFF') != -1)
                        temp = temp.replace('\uFEFF',' ');
                    long alreadyLoadedBytes = 0;
                    int countbad = 0;
                    while (temp != null && !isCancelled()) {
                        count++;
                        // This counts characters, not bytes, and leaves out line terminators, so
                        // the percentage against the file length in bytes is only approximate.
                        alreadyLoadedBytes += temp.length();
                        if (count % 147 == 0) {
                            // The value is in hundredths of a percent, with 10000 meaning the
                            // whole file.
                            publishProgress((int) (10000 * alreadyLoadedBytes / filesize));
                        }
                        // Lines that are empty or whitespace-only are dropped. Kept lines are
                        // trimmed and end with a single newline.
                        if(!temp.matches("\\s*")) {
                            // Count replacement characters left by a wrong decoding
                            if(temp.indexOf('\uFFFD') != -1) {
                                countbad += countinvalid(temp);
                            }
                            sss.append(temp.trim());
                            sss.append("\n");
                            // More than 50 replacement characters aborts the load, because the
                            // file is most likely not in the decoding charset.
                            if (countbad > 50) {
                                showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.text)), getString(R.string.non_unicode_encoding) + "\n" + getString(R.string.select_all_text), false);
                                bufferedReader.close();
                                cancel(true);
                                return "";
                            }
                        }
                        temp = bufferedReader.readLine();
                    }
                    // A few bad characters are tolerated but reported once after loading.
                    if(countbad > 0) {
                        showSimpleAlertDialog(getString(R.string.invalid_characters),"",false);
                    }
                    bufferedReader.close();
                    return sss.toString();
                }
            } catch (FileNotFoundException e) {
                showSimpleAlertDialog(getString(R.string.file_not_found),"",false);
                cancel(true);
            } catch (Exception e) {
                sendException(e);
                showSimpleAlertDialog(getString(R.string.error), getString(R.string.error_loading, getString(R.string.text)), false);
                cancel(true);
            } catch (OutOfMemoryError e) {
                showSimpleAlertDialog(getString(R.string.out_of_memory),getString(R.string.not_enough_memory),false);
                cancel(true);
            }
            return "";
        }
    }


    public class LoadKindleTask extends AsyncTask<Void, Integer, String> {
        private File mPath;
        private Progress progress;
        private MyMobiReader myMobiReader;
        LoadKindleTask(File path) {
            mPath = path;
            progress = new Progress(this);
        }
        @Override
        protected void onPreExecute() {
            if(currentlyRunning != null)
                currentlyRunning.cancel(true);
            currentlyRunning = this;
            tVPara.setText(getString(R.string.decoding, getString(R.string.kindle)));
            tVPara.setClickable(false);
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the stage (0 loading, 1 decoding), values[1] the progress in hundredths of a percent
            DecimalFormat dFormat = new DecimalFormat("0.00");
            if(values[0] == 0)
                tVPara.setText(getString(R.string.loading_file, getString(R.string.kindle)) + dFormat.format(values[1]/100.0) + "%");
            if(values[0] == 1)
                tVPara.setText(getString(R.string.decoding, getString(R.string.kindle)) + dFormat.format(values[1]/100.0) + "%");
        }
        @Override
        protected void onPostExecute(String output) {
            currentlyRunning = null;
            if(isCancelled())
                return;
            new LoadStringTask(output, 6).execute(mPath.getAbsolutePath());
        }
        @Override
        protected void onCancelled() {
            currentlyRunning = null;
            if(paragraph != null)
                setParaText();
            else new LoadStringTask(null, 1).execute();
        }
        @Override
        protected String doInBackground(Void... params) {
            return loadFile(mPath);
        }
        private String loadFile(File path) {
            try {
                myMobiReader = new MyMobiReader(path,progress);
                String xml = myMobiReader.read();
                return parse(xml);
            } catch (FileNotFoundException e) {
                showSimpleAlertDialog(getString(R.string.file_not_found),"",false);
                cancel(true);
            } catch (Exception e) {
                sendException(e);
                showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.kindle)),e.toString(),false);
                cancel(true);
            } catch (OutOfMemoryError e) {
                showSimpleAlertDialog(getString(R.string.out_of_memory),getString(R.string.not_enough_memory),false);
                cancel(true);
            }
            return "";
        }
        private String parse(String xml) {
            StringBuilder sssBuilder = new StringBuilder();
            Matcher matcher;
            Matcher submatcher;
            String tempString;
            Pattern pattern, subpattern;
            boolean findtitle;
            long size = xml.length();
            int count=0, pagenum = 0;
            currentTitle = "";
            if(size != 0) {
                tempString = "";
                // The backreference makes each match end at the closing tag of the same name: <p>
                // with </p>, <h2> with </h2>.
                pattern = Pattern.compile("(?si)<(p|h\\d)(.+?)(\\/\\1>)");
                // Image tags are removed before matching so they don't appear inside paragraph
                // text.
                xml = xml.replaceAll("(?s)<\\s*img.+?>","");
                currentTitle = myMobiReader.getTitle();
                // Page 1 and the book title are written up front, so the first heading found
                // doesn't add a second page marker.
                sssBuilder.append("<<Page 1>>\n");
                sssBuilder.append(currentTitle + "\n");
                matcher = pattern.matcher(xml);
                subpattern = Pattern.compile("<b>(.+?)<\\/b>");
                submatcher=null;
                while (matcher.find()) {
                    count++;
                    if(count % 13 ==0) {
                        // Stage 1 is decoding. The value uses the same 10000 scale and long
                        // arithmetic as the FB2 parser.
                        publishProgress(1, (int) (matcher.start() * 10000L / size));
                    }
                    // Headings and paragraphs with bold text start a new page
                    if(matcher.group(1).startsWith("h")) {
                        findtitle = true;
                        tempString = Html.fromHtml(matcher.group(0)).toString();
                    } else {
                        if(submatcher != null)
                            submatcher.reset();
                        submatcher = subpattern.matcher(matcher.group(0));
                        // For a paragraph containing bold text, only the first bold run is kept,
                        // as the page heading. The rest of that paragraph is dropped.
                        findtitle = submatcher.find();
                        if(findtitle)
                            tempString = Html.fromHtml(submatcher.group(0)).toString();
                    }
                    if(findtitle) {
                        pagenum++;
                        totalPages = pagenum;
                        // The first heading found still sets pagenum to 1, so totalPages counts
                        // it.
                        if(pagenum > 1)
                            sssBuilder.append("<<Page " + pagenum + ">>\n");
                        sssBuilder.append(tempString.toUpperCase(Locale.getDefault()) + "\n");
                    }
                    else {
                        sssBuilder.append(Html.fromHtml(matcher.group(0)).toString() + "\n");
                    }
                }
                return sssBuilder.toString();
            } else return "(no text)";
        }
        /**
         * Progress gives the reader access to publishProgress, which is protected in AsyncTask. It
         * forwards a stage and a value in the format onProgressUpdate expects.
         */
        public class Progress {
            private LoadKindleTask task;
            public Progress(LoadKindleTask task) {
                this.task = task;
            }
            public void publish(int stage, int value) {
                task.publishProgress(stage, value);
            }
        }
    }
}
