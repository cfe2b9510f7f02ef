/*
 * Loads text from a local file or a web page on a background thread, splits it into display lines
 * and page starts, and hands these to MainActivity. fetchText reads the raw text, follows pulse.me
 * links and hands Evernote links over to EvernoteLoadTask. parseContent then turns HTML paragraphs
 * and headings into lines. loadSource copies the lines, page starts and saved reading position
 * into the activity, and finishLoad on the UI thread refreshes the display or reports the failure.
 * onPreExecute cancels the activity's previous loadTask and registers this task in its place.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ContentLoader extends AsyncTask<String, Integer, Void>
{
  final MainActivity activity;
  /**
   * Display lines built by parseContent; stays null when the fetched text is empty.
   */
  ArrayList lines = null;
  /**
   * Indexes into lines where each page begins; for HTML sources the first entry is 0.
   */
  ArrayList pageStarts = null;
  /**
   * loaded is the result of parseContent; fromWeb chooses a URL connection over a file read.
   */
  boolean loaded, fromWeb;
  /**
   * source is the path or address being loaded, and its string prefixes the saved-position keys; a
   * pulse.me link replaces it with the resolved page address. sourceType and evernoteUrl mark a
   * load deferred to EvernoteLoadTask.
   */
  String source = "", sourceType = "", evernoteUrl = "";
  
  ContentLoader(MainActivity activity, boolean fromWeb)
  {
    this.activity = activity;
    this.fromWeb = fromWeb;
  }//end of ContentLoader(activity)
  @Override
  protected Void doInBackground(String... params)
  {
    return loadSource(params);
  }
  @Override
  protected void onProgressUpdate(Integer... values)
  {
    showProgress(values);
  }
  @Override
  protected void onPostExecute(Void result)
  {
    finishLoad(result);
  }
  protected void onPreExecute()
  {
    // The earlier task's onCancelled leaves loadTask alone, because by then loadTask points to
    // this task.
    if(activity.loadTask != null)
      activity.loadTask.cancel(true);
    activity.pageTitle = "";
    activity.loadTask = this;
  }
  protected Void loadSource(String... params)
  {
    try
    {
      source = params[0];
      // An empty fetch result, which is what every error path returns, makes parseContent return
      // false.
      loaded = parseContent(fetchText(source, fromWeb)   );
    }
    catch(OutOfMemoryError e)
    {
      activity.showMsgBox(activity.getString(R.string.out_of_memory), activity.getString(R.string.not_enough_memory), true);
      this.cancel(true);
    }
    
    // lines is read only when loaded is true, since it stays null for empty text.
    if(loaded && lines.size() != 0)
    {
      activity.pageStarts = pageStarts;
      activity.pageCount = activity.pageStarts.size();
      activity.paragraphs = lines;
      activity.prepareText();
      activity.prefs.edit().putString("Essay", activity.getEssay()).commit();
      activity.prefs.edit().putString("LastLoadFile", source).commit();
      activity.textLoaded = true;
      activity.textChanged = true;
      // Saved-position keys are the source string plus a suffix: Page, Pos, Para or Empty.
      activity.currentPage = activity.prefs.getInt(source+"Page", 0);
      activity.currentPos = activity.prefs.getInt(source+"Pos", 0);
      // A saved page index at or beyond the current page count falls back to page 0.
      if(activity.currentPage >= activity.pageStarts.size())
        activity.currentPage = 0;
      int paraNum = activity.prefs.getInt(source+"Para", 0);
      // currentPara is absolute: the saved paragraph within the page plus the page's first line.
      // For example, a page start of 40 and a saved Para of 3 give 43.
      activity.currentPara = paraNum + activity.pageStarts.get(activity.currentPage);
      activity.emptyLines = activity.prefs.getBoolean(source+"Empty",  false);
      activity.currentFile = source;
      activity.afterLoad();
    }
    return null;
  }  //end of loadSource()
  /**
   * Code -1 means connecting, 0 means lines read so far, and 1 means parse progress in hundredths
   * of a percent.
   */
  protected void showProgress(Integer... values)
  {
    if(values[0]==-1)
      activity.statusText.setText(R.string.connecting);
    if(values[0]==0)
      activity.statusText.setText(activity.getString(R.string.loading_paragraph) + values[1]);
    if(values[0]==1)
    {
      DecimalFormat df = new DecimalFormat("#.00");
      // For example, values[1] = 4567 shows 45.67%.
      activity.statusText.setText(activity.getString(R.string.parsing_webpage) + df.format((double)values[1]/100) + "%");
    }
  }  //end of showProgress()  
  /**
   * Returns false for empty text. .txt sources skip the HTML pass and reach the whole-text
   * fallback below.
   */
  private boolean parseContent(String essay)
  { 
    boolean isSucceed = false;
    int size = essay.length();
    if(size != 0)
    {
      lines = new ArrayList();
      pageStarts = new ArrayList();
      if(!source.endsWith(".txt"))
      {
        // Comments, style, script and noscript blocks, and img tags are removed before matching,
        // so their contents never become text.
        essay = essay.replaceAll("(?s)<\\!\\-\\-.*?\\-\\->", "");
        essay = essay.replaceAll("(?s)<\\s*(style|script|noscript).+?\\/\\1\\s*>", "");
        essay = essay.replaceAll("<\\s*a", " <a"); //keep anchor text apart from the text before it
        essay = essay.replaceAll("(?s)<\\s*img.+?>", "");
        StringBuilder para = new StringBuilder();
        // The alternative <p> ending lets an unclosed paragraph stop at the next <p>, which is
        // left for the next match.
        Matcher m = Pattern.compile("(?si)<\\s*(p|h\\d|title|pre)\\b(.+?)(\\/\\1\\s*>|(?=<p>))").matcher(essay);
        int bn;
        pageStarts.add(0);  //first page starts at 0
        // A title is used only when it is the first match. It becomes the page title and, except
        // on shrib.com, the first line.
        if(m.find() && m.group(1).toLowerCase(Locale.getDefault()).equals("title"))
        {
          activity.pageTitle = Html.fromHtml(m.group(0)).toString().trim();
          if(!source.startsWith("http://shrib.com"))
            lines.add(activity.pageTitle);
        }
        else
          m.reset();  //no title first: the loop below reads the first match too
        if(source.startsWith("http://shrib.com"))
        {
          Matcher textArea = Pattern.compile("(?s)<textarea.+?>(.*)<\\/textarea>").matcher(essay);
          if(textArea.find())
          {
            // Each textarea line is taken as is, without formatText, and the method returns early.
            // If no textarea is found, normal parsing goes on.
            lines.addAll(Arrays.asList(textArea.group(1).split("\\n")));
            return lines.size() != 0;
          }
          else
            System.out.println("NOT fOuNd!");
        }  //for shrib.com, take the text of the textarea
        bn=0;
        
        while(m.find())
        {
          bn++;
          String group1 = m.group(1);
          // A heading first flushes the gathered paragraph text through formatText, then adds its
          // own lines without formatting.
          if(group1 != null && group1.matches("h\\d"))
          {  String string;
             if(para.length()!=0)
             {
                string = activity.formatText(para.toString(), true);
                if(!string.equals(""))
                {  lines.addAll(Arrays.asList(string.split("\\n")));
                   // The page start is recorded before the heading is added, so the heading opens
                   // the new page. No page is added when no text came before the heading.
                   pageStarts.add(lines.size());
                }
                para.setLength(0);
          
             }
             // Non-breaking spaces become plain spaces so that trim can remove them.
             string = Html.fromHtml(m.group(0)).toString().replace('\u00A0', ' ').trim();
             if(!string.equals(""))
                lines.addAll(Arrays.asList(string.split("\\n")));
          }
          else  //not h1 h2 ...
           para.append(Html.fromHtml(m.group(0)).toString()).append("\n");
          if(bn%13 == 0)
           publishProgress(1, (int)((long)m.start()*10000/size));
        }  //end of while
        // Paragraph text after the last heading is added without a new page start.
        if(para.length()!=0)
          lines.addAll(Arrays.asList(activity.formatText(para.toString(), true).split("\\n")));
      }    //end of if not txt
      // The whole-text fallback is used for .txt sources and for HTML with no matched lines: all
      // tags are stripped and the result is formatted.
      if(lines.size() == 0)
      {
        lines.addAll(Arrays.asList(activity.formatText(Html.fromHtml(essay).toString(), true).split("\\n")));
        if(lines.size() == 0)
          return isSucceed;
      }
      isSucceed = true;
    }
    return isSucceed;
  }  //end of parseContent(essay)
  /**
   * Returns the text with whitespace-only lines dropped, or an empty string after an error. Every
   * error path shows a message and cancels the task, so onCancelled runs instead of finishLoad.
   */
  public String fetchText(String fileName, boolean fromWeb)
  {
    String enc="";
    StringBuilder essay = new StringBuilder();
    int countInvalid=0;
    BufferedReader reader = null;
    boolean evernote = fileName.contains("evernote.com/"), 
            pulse = fileName.contains("http://pulse.me");
    // When the activity returns an Evernote link, reading stops here. finishLoad then finds
    // nothing loaded and passes the link to EvernoteLoadTask.
    if( evernote )
    {
      sourceType = "Evernote";
      evernoteUrl = activity.getEvernoteLink(fileName);
      if(!evernoteUrl.equals(""))
        return "";
    }    
    try
    {
      if(fromWeb)
      {
        CookieHandler.setDefault(new CookieManager(null,CookiePolicy.ACCEPT_ALL));
        URL url = new URL(fileName);
        publishProgress(-1);
        URLConnection connection = url.openConnection();
        connection.setReadTimeout(30000);//set read time out to 30 seconds (30000millisecond)
        // The charset is named in the Content-Type header, as in "text/html; charset=ISO-8859-1"
        Matcher charset = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(String.valueOf(connection.getContentType()));
        // enc is the header's charset, for example ISO-8859-1. It is UTF-8 when none is named;
        // String.valueOf turns a missing header into "null", which matches nothing.
        enc = charset.find() ? charset.group(1) : null;
        if(enc == null)
          enc="UTF-8";  //assume web file is in UTF-8
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), enc));
      }
      else
        reader = new BufferedReader( new FileReader( new File(fileName) ));
      String input = reader.readLine();
      int i = 0;
      // Only the first line is checked for a byte order mark.
      if(input != null)
       if(input.indexOf(0xFEFF)!=-1)
       {  input = input.replace((char)0xFEFF, ' '); //replace the byte order mark with a blank
       }
       for(;input != null; input = reader.readLine())
      {
        i++;
        if(i%13 == 0)
         publishProgress(0, i);
        if(!input.matches("\\s*"))
        {
          // More than 50 replacement characters abort the read as a wrong encoding; fewer only
          // cause a warning after reading.
          if(input.indexOf(0xFFFD)!= -1)
           countInvalid += activity.countInvalidChars(input);
          essay.append(input).append("\n");
        }
        if(countInvalid > 50)
          throw new UnsupportedEncodingException();
        
        if(pulse)  //this is for the link on pulse.me to load the source page
        {
          input = input.trim();
          if(input.matches("Pulse.resolved_url = \".*\";"))
          {
            reader.close();
            try
            {
              // Dropping the last two characters removes the closing quote and semicolon. source
              // then names the real page, so saved positions use that address.
              source = input.substring(input.indexOf("http"), input.length()-2);
            }
            catch(Exception e)
            {
              throw new IOException(e.toString());
            }
            return fetchText(source, true);
          }
        }
      }
      if(countInvalid > 0)
        activity.showMsgBox("", activity.getString(R.string.invalid_characters), false);
      reader.close();
    }
    catch(UnsupportedEncodingException e)
    {
      activity.showMsgBox(activity.getString(R.string.error_loading, activity.getString(R.string.webpage)),
              activity.getString(R.string.invalid_encoding) + "\n" + activity.getString(R.string.select_all_text), fromWeb);
      this.cancel(true); 
      return "";
    }
    catch(SocketTimeoutException e)
    {
      activity.showMsgBox(activity.getString(R.string.error_loading, activity.getString(R.string.webpage)),
             activity.getString(R.string.not_loaded, fileName) + "\n" + activity.getString(R.string.connection_time_out), fromWeb);
      this.cancel(true); 
      return "";
    }
    catch(MalformedURLException e)
    {
      activity.showMsgBox(activity.getString(R.string.error_loading, activity.getString(R.string.webpage)),
              activity.getString(R.string.not_loaded, fileName), false);
      this.cancel(fromWeb);
      return "";
    }
    catch (FileNotFoundException e)
    {
      activity.showMsgBox(activity.getString(R.string.file_not_found), null, fromWeb);
      this.cancel(true); 
      return "";
    }
    catch (IOException e)
    {
      activity.showMsgBox(activity.getString(R.string.error_loading, activity.getString(R.string.webpage)),
              activity.getString(R.string.not_loaded, fileName), fromWeb);
      this.cancel(true); 
      return "";
    }
    catch(Exception e)
    {
      activity.showMsgBox(activity.getString(R.string.error_loading, activity.getString(R.string.webpage)),
             activity.getString(R.string.not_loaded, fileName), fromWeb);
      this.cancel(true);
      return "";
    }
    finally
    {
      // The reader may already be closed on success or on the pulse.me path, and closing it again
      // has no effect.
      if(reader != null)
        try { reader.close(); } catch(IOException e) { }
    }
    return essay.toString();
  }  //end of fetchText(fileName)
  /**
   * Clearing loadTask lets the next load start without cancelling this task. A newer load that
   * cancelled this one keeps its own place in loadTask.
   */
  protected  void onCancelled()
  {
    if(activity.loadTask == this)
      activity.loadTask = null;
  }
  /**
   * Runs on the UI thread only when the task was not cancelled.
   */
  protected void finishLoad(Void result)
  {  
    activity.loadTask = null; 
    if(loaded && activity.paragraphs != null && activity.paragraphs.size() != 0)
    {
      Toast toast = Toast.makeText(activity.getBaseContext(), activity.getString(R.string.load_from, source), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0,0);
      toast.show();
      activity.getIntent().setAction("");
      if(fromWeb)
        activity.sourceMode = 1;
      else
        activity.sourceMode = 7;
      activity.refreshDisplay();
      activity.showBlockWord(true);
    }
    else
     if(sourceType.equals("Evernote"))
     {
       new EvernoteLoadTask(activity, source, activity.pageTitle).execute(evernoteUrl);
     }
     else
     if(fromWeb)
      activity.showMsgBox(activity.getString(R.string.network_error), activity.getString(R.string.nothing_is_loaded), false);
     else
      activity.showMsgBox(activity.getString(R.string.file_error), activity.getString(R.string.nothing_is_loaded), false);
  
  }//end of finishLoad() 
}
