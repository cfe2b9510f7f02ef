/*
 * Loads a legacy .doc file on a background thread with Apache POI's WordExtractor, joins its
 * paragraphs with newlines and hands the text and the file path to TextSourceTask. onPreExecute
 * cancels any running loadTask and registers this one as current, and completion or cancellation
 * clears it. On failure the task shows a message and cancels itself. onCancelled then shows the
 * content loaded earlier, or starts TextSourceTask with no text.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;

import org.apache.poi.hwpf.extractor.WordExtractor;

class WordDocTask extends AsyncTask
{
    private File file;
    final MainActivity activity;
    
    WordDocTask(MainActivity activity, File file)
    {
        super();
        this.activity = activity;
        this.file = file;
    }
    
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
        if (this.activity.loadTask != null)
            this.activity.loadTask.cancel(true);
            
        this.activity.loadTask = this;
    }
    
    protected void updateProgress(Integer[] values)
    {
        DecimalFormat df = new DecimalFormat("#.00");
        // The value is read in hundredths of a percent, so 4250 becomes 42.50 and is shown as
        // "42.50%". The #.00 pattern drops the leading zero, so 50 shows as ".50%".
        this.activity.loadingStatus.setText(this.activity.getString(R.string.loading_file, this.activity.getString(R.string.doc)) + df.format(values[0] / 100.0) + "%");
    }
    
    protected void processText(String s)
    {
        this.activity.loadTask = null;
        if (!isCancelled())
            new TextSourceTask(this.activity, s, 7).execute(new String[] {this.file.getAbsolutePath()});
    }
    
    protected void onCancelled()
    {
        this.activity.loadTask = null;
        
        // Falls back to the content loaded earlier, or to TextSourceTask with no text when nothing
        // was loaded.
        if (this.activity.currentContent != null)
            this.activity.showCurrentContent();
        else
            new TextSourceTask(this.activity, null, 1).execute(new String[0]);
    }
    
    protected String extractText(Void[] params)
    {
        return this.readWordText(this.file);
    }
    
    private String readWordText(File docFile)
    {
        String text = "";
        
        try
        {
        
            FileInputStream is = new FileInputStream(docFile);		
            WordExtractor extractor = new WordExtractor(is);
            String paragraphs[] = extractor.getParagraphText();
            extractor.close();
            
            // Paragraphs "A" and "B" become A, a newline, then B.
            text = TextUtils.join("\n", paragraphs);
        }
        catch (FileNotFoundException e)
        {
            this.activity.showMessage(this.activity.getString(R.string.file_not_found), "", false);
            this.cancel(true);
        }
        catch (Exception e)
        {
            this.activity.logException(e, true);
            this.activity.showMessage(this.activity.getString(R.string.error_loading, this.activity.getString(R.string.doc)), e.toString(), false);
            this.cancel(true);
        }
        catch (OutOfMemoryError e)
        {
            this.activity.showMessage(this.activity.getString(R.string.out_of_memory), this.activity.getString(R.string.not_enough_memory), false);
            this.cancel(true);
        }
        
        // After any failure text is still empty, and the task is cancelled, so this value is not
        // passed on.
        return text;
    }
}
