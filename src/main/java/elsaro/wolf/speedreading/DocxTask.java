/*
 * Loads a .docx file on a background thread. It opens the ZIP archive, streams word/document.xml
 * through XmlTextHandler to collect the text, and then hands the text and the file path to
 * TextSourceTask on the UI thread. Only one load runs at a time: onPreExecute cancels the
 * activity's current loadTask and registers this task, and each way of finishing clears it. Parse
 * progress goes from the handler through postProgress to onProgressUpdate. Any failure shows a
 * message and cancels the task, so onCancelled runs instead of onPostExecute.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

class DocxTask extends AsyncTask
{
    private File file;
    final MainActivity activity;
    
    protected Object doInBackground(Object[] arg0)
    {
        return this.extractText((Void[]) arg0);
    }
    
    protected void onPostExecute(Object arg0)
    {
        this.processText((String) arg0);
    }
    
    protected void onProgressUpdate(Object[] values)
    {
        this.updateProgress((Integer[]) values);
    }
    
    protected void onPreExecute()
    {
        // The old task is cancelled before the field is replaced, so its onCancelled sees it is no
        // longer current and skips restoring content.
        if (this.activity.loadTask != null)
            this.activity.loadTask.cancel(true);
            
        this.activity.loadTask = this;
    }
    
    protected void updateProgress(Integer[] values)
    {
    	// The status is the loading label followed by the raw count of characters collected, so
    	// 1200 collected characters append "1200".
    	this.activity.loadingStatus.setText(this.activity.getString(R.string.loading_file, this.activity.getString(R.string.docx)) + values[0].toString());
    }
    
    protected void processText(String s)
    {
        this.activity.loadTask = null;
        // A cancelled AsyncTask reaches onCancelled instead of onPostExecute, so this check is a
        // second guard.
        if (!isCancelled())
            new TextSourceTask(this.activity, s, 8).execute(new String[] {this.file.getAbsolutePath()});
    }
    
    DocxTask(MainActivity activity, File file)
    {
        super();
        this.activity = activity;
        this.file = file;
    }
    
    protected void onCancelled()
    {
        // A newer load that cancelled this one is now current and shows its own text.
        if (this.activity.loadTask != this)
            return;
        this.activity.loadTask = null;
        
        // When nothing was loaded before, TextSourceTask is started with no text and no path.
        if (this.activity.currentContent != null)
            this.activity.showCurrentContent();
        else
            new TextSourceTask(this.activity, null, 1).execute(new String[0]);
    }
    
    // Lets the XML handler report progress through the protected publishProgress
    void postProgress(Integer[] values)
    {
        publishProgress(values);
    }
    
    protected String extractText(Void[] arg0)
    {
        return this.readDocxText(this.file);
    }
    
    private String readDocxText(File file)
    {
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(file);
            // Only the main document part is read, so headers, footnotes and other parts of the
            // archive are ignored.
            ZipEntry docxEntry = zipFile.getEntry("word/document.xml");
            InputStream xmlInputStream = zipFile.getInputStream(docxEntry);
            
            String result = parseXmlText(xmlInputStream);

            xmlInputStream.close();
            zipFile.close();
            return result;
        }
        catch (FileNotFoundException e)
        {
			// FileNotFoundException has to be caught before its superclass Exception. Every
			// handler cancels the task, so the empty result below is never passed on.
			this.activity.showMessage(this.activity.getString(R.string.file_not_found), "", false);
            this.cancel(true);
        }
        catch (Exception e)
        {
			this.activity.logException(e, true);
            this.activity.showMessage(this.activity.getString(R.string.error_loading, this.activity.getString(R.string.docx)), e.toString(), false);
            this.cancel(true);
        }
        catch (OutOfMemoryError e)
        {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own handler.
			this.activity.showMessage(this.activity.getString(R.string.out_of_memory), this.activity.getString(R.string.not_enough_memory), false);
            this.cancel(true);
        }
        finally
        {
            // closing the archive also closes the entry stream
            if (zipFile != null)
                try { zipFile.close(); } catch (IOException e) { }
        }

        // Reached only after a failure, when the task is already cancelled, so this empty string
        // is discarded.
        return "";
    }
    
    private String parseXmlText(InputStream xmlInputStream) throws IOException, ParserConfigurationException, SAXException
    {
        // XmlTextHandler matches elements by qualified names such as "w:t", so the prefix in the
        // document matters.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        StringBuilder sb = new StringBuilder();
        XmlTextHandler handler = new XmlTextHandler(this, sb);
        parser.parse(xmlInputStream, handler);
        return sb.toString();
    }
}
