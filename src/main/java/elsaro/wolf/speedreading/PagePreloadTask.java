/*
 * Builds reading pages for every paragraph of the activity's text on a background thread and times
 * them. onPreExecute snapshots activity.paragraphs and fills paragraphDurations with -1;
 * preloadPages walks paragraph indexes from currentParagraph, wrapping to 0, and stores each
 * buildPage result in preloadedPages; buildPage normalises one paragraph, cuts it into timed
 * chunks with help from splitIntoPieces and records its duration. Progress value 0 hands an
 * awaited page to the UI, and value 1 turns durations into running totals once every paragraph is
 * timed. Most state lives in MainActivity fields that both the worker and the UI thread read and
 * write.
 */
package elsaro.wolf.speedreading;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import com.lowagie.text.pdf.hyphenation.Hyphenator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PagePreloadTask extends AsyncTask {
    /**
     * Set by buildPage when the ForceBPTClose preference is seen; onCancelled and onPreloadDone
     * then finish the activity.
     */
    private boolean forceClosed;
    /**
     * Paragraph count at the start; if activity.paragraphs later has another size, pages are not
     * built and the running totals are not computed.
     */
    private int sectionCount;
    private ArrayList sections;
    final MainActivity activity;
    /**
     * Scratch list shared by both helpers: splitIntoPieces appends to it and buildPage consumes it
     * from the front, re-queuing a piece that did not fit.
     */
    private ArrayList pieces;

    /**
     * Not reassigned in this class, so the running-total step depends only on the other two
     * checks.
     */
    private boolean preloadAll = true;

    PagePreloadTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    protected void onPreExecute() {
        this.forceClosed = false;
        // Clears any earlier force-close request so it cannot cancel this run at its first chunk.
        this.activity.preferences.edit().putBoolean("ForceBPTClose", false).commit();
        this.activity.waitingForPage = false;
        this.sections = this.activity.paragraphs;
        // Without paragraphs the task is cancelled and sectionCount stays 0.
        if (this.sections == null) {
            cancel(true);
            return;
        }
        this.sectionCount = this.sections.size();
        // One -1 per paragraph marks it as not yet timed; buildPage only records a duration over a
        // -1.
        this.activity.paragraphDurations = new ArrayList();
        for (int i = 0; i < this.sections.size(); i++) {
            this.activity.paragraphDurations.add(Integer.valueOf(-1));
        }
    }

    /**
     * Runs on the UI thread for values published by preloadPages: 0 means currentPage now holds a
     * page the UI waited for, 1 means every paragraph has a duration.
     */
    protected void handleProgress(Integer... update) {
        if (update[0] == 0) {
            // The start button becomes clickable only once a waited-for page is in currentPage.
            this.activity.startButton.setClickable(true);
            this.activity.UpdateParagraph(0);
        }
        if (update[0] == 1) {
            // Pushing timedParagraphCount past sectionCount stops the worker's equality check from
            // publishing 1 again once this update is handled.
            this.activity.timedParagraphCount = this.activity.timedParagraphCount + 1;
            if (preloadAll && this.sectionCount == this.activity.paragraphs.size() && !isCancelled()) {
                // Turn the per-paragraph durations into running totals
                for (int i = 1; i < this.sectionCount; i++) {
                    // Example: durations 3, 5, 2 become 3, 8, 10, so each entry is the end time of
                    // its paragraph.
                    this.activity.paragraphDurations.set(i, ((Integer) this.activity.paragraphDurations.get(i)).intValue() + ((Integer) this.activity.paragraphDurations.get(i - 1)).intValue());
                }
                // Both fields now refer to the same list, not a copy.
                this.activity.paragraphEndTimes = this.activity.paragraphDurations;
                // The last running total, 10 in the example above, is the reading time of the
                // whole text.
                this.activity.totalReadingTime = (Integer) this.activity.paragraphDurations.get(this.sectionCount - 1);
                this.activity.updateTime(0);
                if (this.activity.tocByParagraph) {
                    this.activity.progressText.setTypeface(null, Typeface.BOLD);
                }
            }
        }
    }

    protected void onPreloadDone(Void o) {
        Log.d("Elsaro Speed Read", "Preloading Done! Wooha~");
        if (this.forceClosed) {
            Log.d("Elsaro Speed Read", "I Forced Closed LOL!");
            this.activity.finish();
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel(), which is the path a
     * force-close in buildPage takes, so the activity is finished here too.
     */
    @Override
    protected void onCancelled() {
        if (this.forceClosed) {
            Log.d("Elsaro Speed Read", "I Forced Closed LOL!");
            this.activity.finish();
        }
    }

    /**
     * Worker loop that visits paragraph indexes until preloadIndex is -1, preloadedCount reaches
     * sectionCount, or the task is cancelled.
     */
    protected Void preloadPages(Void... params) {
        this.activity.preloadIndex = this.activity.currentParagraph;
        // preloadExpectedIndex is where the loop itself meant to be; when preloadIndex is moved
        // elsewhere the two differ, buildPage abandons its work and the loop resets to the
        // expected index.
        this.activity.preloadExpectedIndex = this.activity.preloadIndex;
        while (this.activity.preloadIndex != -1 && this.activity.preloadedCount < this.sectionCount && !isCancelled()) {
            // Indexes past the end and paragraphs already built are skipped, wrapping to 0 after
            // the last paragraph.
            if (this.activity.preloadIndex >= this.sectionCount || this.activity.preloadedPages.get(this.activity.preloadIndex) != null) {
                this.activity.preloadExpectedIndex = this.activity.preloadExpectedIndex + 1;
                this.activity.preloadIndex = this.activity.preloadIndex + 1;
                if (this.activity.preloadIndex >= this.sectionCount) {
                    this.activity.preloadIndex = 0;
                    this.activity.preloadExpectedIndex = 0;
                }
            } else {
                try {
                    // Pages are built only while the paragraph list still has the size seen in
                    // onPreExecute.
                    if (this.sectionCount == this.activity.paragraphs.size()) {
                        this.activity.preloadedPages.put(this.activity.preloadIndex, buildPage());
                    }
                } catch (OutOfMemoryError e) {
                    // An out-of-memory error while building one page is passed to the activity and
                    // the loop carries on with that page missing.
                    this.activity.handleOutOfMemory();
                }
                if (isCancelled()) {
                    return null;
                }
                if (this.activity.preloadedPages.get(this.activity.preloadIndex) != null) {
                    this.activity.preloadedCount = this.activity.preloadedCount + 1;
                }
                // A null page or a moved index sends the loop back to preloadExpectedIndex instead
                // of advancing, so it returns to that paragraph.
                if (this.activity.preloadIndex != this.activity.preloadExpectedIndex || this.activity.preloadedPages.get(this.activity.preloadIndex) == null) {
                    this.activity.preloadIndex = this.activity.preloadExpectedIndex;
                } else {
                    // When the UI is waiting for a page, the one just built is placed in
                    // currentPage and progress 0 tells the UI thread to show it.
                    if (this.activity.waitingForPage) {
                        this.activity.currentPage = (ArrayList) this.activity.preloadedPages.get(this.activity.preloadIndex);
                        this.activity.waitingForPage = false;
                        publishProgress(new Integer[]{0});
                    }
                    this.activity.preloadExpectedIndex = this.activity.preloadExpectedIndex + 1;
                    this.activity.preloadIndex = this.activity.preloadIndex + 1;
                    if (this.activity.preloadIndex >= this.sectionCount) {
                        this.activity.preloadIndex = 0;
                        this.activity.preloadExpectedIndex = 0;
                    }
                }
            }
            // Fires on each pass once all paragraphs are timed, until handleProgress bumps the
            // count past sectionCount.
            if (this.activity.timedParagraphCount == this.sectionCount) {
                publishProgress(new Integer[]{1});
            }
            // In non-sequential mode the activity picks the next index, overriding the sequential
            // advance above.
            if (!MainActivity.isPreloadSequential(this.activity)) {
                this.activity.preloadIndex = this.activity.nextPreloadIndex(this.sectionCount);
            }
        }
        return null;
    }

    /**
     * Turns paragraph preloadIndex into a list of ReadingPauseCalculator chunks whose positions
     * are running delays, or null when the task is cancelled or preloadIndex moves during the
     * build.
     */
    public ArrayList buildPage() {
        String paragraph = (String) this.sections.get(this.activity.preloadIndex);
        this.pieces = new ArrayList();
        ArrayList<ReadingPauseCalculator> readingpagetext = new ArrayList();
        int totalDelay = 0;
        // Normalises spacing around brackets and typographic characters: "a(b)c" becomes "a (b)
        // c", ". . ." becomes "...", and curly quotes and en dashes become plain ASCII.
        paragraph = paragraph.replaceAll("([\\p{L}\\p{Nd}][^\\w\\s]+)([\\(\\[])", "$1 $2")
        		.replaceAll("([^\\w\\s]*)([\\(\\[])\\s*", " $1$2")
        		.replaceAll("\\s*([\\)\\]])([^\\w\\s]*)", "$1$2 ")
        		.replaceAll("\\s+", " ")
        		.replaceAll("(?<=\\.)\\s+(?=\\.)", "")
        		.replaceAll("\u2022", "\u00b7")
        		.replaceAll("\u2013", "-")
        		.replaceAll("[\u2018\u2019]", "'")
        		.replaceAll("[\u201c\u201d]", "\"")
        		.trim();
        // An empty paragraph yields one empty chunk and is counted as timed with a duration of 0.
        if (paragraph.length() == 0) {
            readingpagetext.add(new ReadingPauseCalculator(""));
            this.activity.timedParagraphCount = this.activity.timedParagraphCount + 1;
            this.activity.paragraphDurations.set(this.activity.preloadIndex, Integer.valueOf(0));
        } else {
            Matcher sentencematch = MainActivity.chunkPattern.matcher(paragraph);
            String sentence = "";
            int i = 0;
            // Stops early if the task is cancelled or preloadIndex moves away from
            // preloadExpectedIndex; the partial page is then discarded below.
            while (sentencematch.find() && this.activity.preloadIndex == this.activity.preloadExpectedIndex && !isCancelled()) {
                // Checked once per chunkPattern match, so a force-close request takes effect
                // within one match.
                if (this.activity.preferences.getBoolean("ForceBPTClose", false)) {
                    cancel(true);
                    this.forceClosed = true;
                } else {
                    String word = sentencematch.group();
                    if (this.pieces.size() != 0) {
                        this.pieces.clear();
                    }
                    splitIntoPieces(word);
                    while (this.pieces.size() != 0) {
                        String new_sentence = (String) this.pieces.get(0);
                        this.pieces.remove(0);
                        if (new_sentence != null) {
                            if (!new_sentence.equals("")) {
                                boolean add_full_stop;
                                // Word mode: i counts pieces, and a chunk closes after
                                // wordsPerChunk of them or, if enabled, at a sentence end.
                                if (this.activity.chunkByWords) {
                                    i++;
                                    add_full_stop = i >= this.activity.wordsPerChunk;
                                    if (this.activity.breakAtSentenceEnd) {
                                        add_full_stop = add_full_stop || ReadingPauseCalculator.endsWithSentence(new_sentence);
                                    }
                                    // The length cap only applies to a non-empty chunk, so a
                                    // single piece longer than maxChunkLength still forms its own
                                    // chunk. Example: with maxChunkLength 10, a 6-character chunk
                                    // plus a 9-character piece would be 15, so the chunk closes
                                    // and the piece starts the next one.
                                    if (!this.activity.limitChunkLength || sentence.length() == 0 || sentence.length() + new_sentence.length() <= this.activity.maxChunkLength) {
                                        sentence = new StringBuilder(String.valueOf(sentence)).append(new_sentence).toString();
                                    } else {
                                        // Too long for this chunk: keep the piece for the next one
                                        this.pieces.add(0, new_sentence);
                                        // Because i resets to 0 on closing, the re-queued piece is
                                        // counted again in the next chunk.
                                        add_full_stop = true;
                                    }
                                } else {
                                    // Character mode: i sums piece lengths and there is no
                                    // maxChunkLength check, so a chunk can pass charsPerChunk by
                                    // up to one piece.
                                    i += new_sentence.length();
                                    add_full_stop = i >= this.activity.charsPerChunk;
                                    if (this.activity.breakAtSentenceEnd) {
                                        add_full_stop = add_full_stop || ReadingPauseCalculator.endsWithSentence(new_sentence);
                                    }
                                    sentence = new StringBuilder(String.valueOf(sentence)).append(new_sentence).toString();
                                }
                                if (add_full_stop) {
                                    ReadingPauseCalculator new_bar = new ReadingPauseCalculator(sentence);
                                    // totalDelay accumulates within the paragraph and each chunk's
                                    // position is the delay at its end. Example: delays 200 and
                                    // 300, the second ending a sentence, with sentenceDelay 100
                                    // give positions 200 and 600.
                                    totalDelay = new_bar.getDelay(true) + totalDelay;
                                    if (new_bar.isSentenceEnd()) {
                                        totalDelay += MainActivity.sentenceDelay;
                                    }
                                    new_bar.setPosition(totalDelay);
                                    readingpagetext.add(new_bar);
                                    sentence = "";
                                    i = 0;
                                }
                            }
                        }
                    }
                }
            }
            // Closes the last partial chunk the same way.
            if (!sentence.equals("")) {
                ReadingPauseCalculator new_bar = new ReadingPauseCalculator(sentence);
                totalDelay = new_bar.getDelay(true) + totalDelay;
                if (new_bar.isSentenceEnd()) {
                    totalDelay += MainActivity.sentenceDelay;
                }
                new_bar.setPosition(totalDelay);
                readingpagetext.add(new_bar);
            }
            totalDelay += MainActivity.paragraphDelay;
            // The paragraph's duration is the last chunk's position plus paragraphDelay plus one
            // more sentenceDelay; it is not stored in the chunks.
            int pageDelay = totalDelay + MainActivity.sentenceDelay;
            if (isCancelled()) {
                // A null page tells preloadPages the build did not finish; it is stored but
                // counted as not built.
                readingpagetext = null;
            } else if (this.activity.preloadIndex != this.activity.preloadExpectedIndex) {
                readingpagetext = null;
            } else {
                // Every finished page has at least one chunk, even when chunkPattern found
                // nothing.
                if (readingpagetext.size() == 0) {
                    readingpagetext.add(new ReadingPauseCalculator(""));
                }
                // Only a -1 slot is filled, so this branch adds each paragraph to
                // timedParagraphCount at most once, however often its page is rebuilt.
                if (this.activity.preloadIndex < this.activity.paragraphDurations.size() && ((Integer) this.activity.paragraphDurations.get(this.activity.preloadIndex)).intValue() == -1) {
                    this.activity.timedParagraphCount = this.activity.timedParagraphCount + 1;
                    this.activity.paragraphDurations.set(this.activity.preloadIndex, Integer.valueOf(pageDelay));
                }
            }
        }
        return readingpagetext;
    }

    /**
     * Appends a match to pieces, split into shorter parts when splitLongWords is on and its
     * trimmed length exceeds maxWordLength; returns the same shared list.
     */
    private ArrayList splitIntoPieces(String pieceToBeSplit) {
        int i = 0;
        int piecesize = pieceToBeSplit.trim().length();
        if (this.activity.splitLongWords && piecesize > this.activity.maxWordLength) {
            // Piece count is the ceiling of length over maxWordLength, with an equal piece size:
            // length 25 and maxWordLength 10 give 3 pieces of size 8.
            int numofpieces = ((piecesize - 1) / this.activity.maxWordLength) + 1;
            int chopSize = piecesize / numofpieces;
            Matcher wordMatcher = Pattern.compile("\\p{L}+").matcher(pieceToBeSplit);
            ArrayList<String> hyphenatedPieces = new ArrayList();
            int start = 0;
            // Hyphenation uses the first language code, with "cs" replaced by "en".
            String language = this.activity.languageCodes[0];
            if (language.equals("cs")) {
                language = "en";
            }
            boolean hyphenationFailed = true;
            try {
                while (wordMatcher.find()) {
                    // The text before each letter run is kept as its own part, and the letter
                    // run's hyphenated form is split on "-" into further parts.
                    hyphenatedPieces.add(pieceToBeSplit.substring(start, wordMatcher.start()));
                    hyphenatedPieces.addAll(Arrays.asList(Hyphenator.hyphenate(language, language.toUpperCase(), wordMatcher.group(0), 2, 2).toString().split("-")));
                    start = wordMatcher.end();
                }
                // Text after the last letter run is joined to the last part; with no letter runs
                // the list is empty, this call throws, and the catch leaves hyphenationFailed
                // true.
                hyphenatedPieces.set(hyphenatedPieces.size() - 1, new StringBuilder(String.valueOf(hyphenatedPieces.get(hyphenatedPieces.size() - 1))).append(pieceToBeSplit.substring(start)).toString());
                hyphenationFailed = false;
            } catch (Exception e) {
            }
            String pieceToBeAdded;
            if (hyphenatedPieces.size() == 0 || hyphenationFailed) {
                // Fall back to equal-sized chunks
                while (i < numofpieces - 1) {
                    if (this.activity.hyphenateSplitWords) {
                        this.pieces.add(new StringBuilder(String.valueOf(pieceToBeSplit.substring(chopSize * i, (i + 1) * chopSize))).append("-").toString());
                    } else {
                        this.pieces.add(pieceToBeSplit.substring(chopSize * i, (i + 1) * chopSize));
                    }
                    i++;
                }
                this.pieces.add(pieceToBeSplit.substring((numofpieces - 1) * chopSize));
            } else {
                String currentPiece = hyphenatedPieces.get(0);
                hyphenatedPieces.remove(0);
                while (hyphenatedPieces.size() != 0) {
                    String nextPiece = hyphenatedPieces.get(0);
                    hyphenatedPieces.remove(0);
                    // Adjacent parts are merged while their combined length stays within three
                    // quarters of maxWordLength. Example: maxWordLength 12 gives a limit of 9, so
                    // con, tin, u, a, tion become continua (plus "-" if hyphenateSplitWords) and
                    // tion.
                    if (currentPiece.length() + nextPiece.length() <= (this.activity.maxWordLength * 3) / 4) {
                        currentPiece = new StringBuilder(String.valueOf(currentPiece)).append(nextPiece).toString();
                    } else {
                        if (this.activity.hyphenateSplitWords) {
                            pieceToBeAdded = new StringBuilder(String.valueOf(currentPiece)).append("-").toString();
                        } else {
                            pieceToBeAdded = currentPiece;
                        }
                        this.pieces.add(pieceToBeAdded);
                        currentPiece = nextPiece;
                    }
                }
                if (currentPiece != "") {
                    this.pieces.add(currentPiece);
                }
            }
        } else {
            // Short matches, and every match when splitLongWords is off, are added unchanged.
            this.pieces.add(pieceToBeSplit);
        }
        return this.pieces;
    }

    /**
     * These raw AsyncTask callbacks only cast their arguments and delegate to the typed methods
     * above; doInBackground runs on the worker thread, the other two on the UI thread.
     */
    @Override
    protected Object doInBackground(Object... objArr) {
        return preloadPages((Void[]) objArr);
    }

    @Override
    protected void onPostExecute(Object o) {
        onPreloadDone((Void) o);
    }

    @Override
    protected void onProgressUpdate(Object... objArr) {
        handleProgress((Integer[]) objArr);
    }
}
