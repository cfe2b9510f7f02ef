package elsaro.wolf.speedreading;

import java.util.Locale;

/**
 * Per-word reading data: the pause in tenths of a word delay (10 = normal), the split index of the
 * focus letter, and whether the word ends a sentence.
 */
public class ReadingPauseCalculator {

	private String text;
	private int delay;
	private byte splitIndex;
	private int position;
	private boolean sentence_end;

	public ReadingPauseCalculator(String text) {
		setText(text);
		// Narrowing to byte wraps large indexes; for example, 200 becomes -56 and is then reset to
		// 0.
		byte i = (byte) findSplitIndex(text);
		if (i < 0)
			i = 0;
		setSplitIndex(i);
		computeDelay();
		setPosition(10);
		sentence_end = endsWithSentence(text);
	}

	/**
	 * Needs a trailing whitespace character. Exact skip words and short forms like "J. " or "J."
	 * never count as sentence ends.
	 */
	public static boolean endsWithSentence(String text) {
		return !isExactSkipWord(text)
				&& !(text.length() == 3 && text.charAt(1) == '.')
				&& !(text.length() == 2 && text.charAt(1) == '.')
				&& text.matches(".*[\\.\\?\\!][^\\w]*\\s$");
	}

	// Find where to split word for orp (suggestion for which letter to focus
	// on when reading the word)
	private int findSplitIndex(String s) {
		int index = 0; // Position in word
		String trimmed = s.trim();
		int l = trimmed.length();
		// Empty and single-character words keep index 0.
		if (l > 1) {
			// Skip non-letters (and non-digits) at the start of the word
			while (index < trimmed.length()
					&& Character.isLetterOrDigit(trimmed.charAt(index)) == false)
				index++;
			if (index == trimmed.length()) // Word has no letters in it (or digits)
				index = 382 * (l - 1) / 1000;
			else if (index != trimmed.length() - 1) {
				int end = trimmed.length() - 1; // Start at the end of word and work
												// down to find first letter in word
												// (or digit)
				while (end > index && Character.isLetterOrDigit(trimmed.charAt(end)) == false)
					end--;
				if (end > index + 1) // Make sure more than 1 letter/digit in word
									// (and also remove non-letters or digits
									// from end of word)
				{
					// The focus point sits 38.2% into the letter span. Letters at 0..5 give 0 +
					// 6*382/1000 = 2.
					index += (end - index + 1) * 382 / 1000;
					do
						if (Character.isLetterOrDigit(s.charAt(index)))
							return index;
					while (--index >= 0);
					index = 382 * (l - 1) / 1000; // If word never found a letter
												// (or digit) starting from
												// middle
				}
			}
		}
		return index;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Without variable pauses, every word gets the plain multiplier 10.
	 */
	public int getDelay(boolean variablePauses) {
		return variablePauses ? delay : 10;
	}

	/**
	 * Checks run in order and the first match wins. The result is in tenths of the base word
	 * delay.
	 */
	public void computeDelay() {
		if (text.equals(""))
			delay = 0;
		else if (containsSkipWord())
			delay = 10; // words from the skip list get no extra pause
		else if (text.matches(".*[^\\p{L}\\p{M}\\p{Nd}_\\\"][^\\p{L}\\p{M}\\p{Nd}_]*\\s+")) // Complete thought,
															// dialog, or phrase
			delay = MainActivity.timeDelayPunc;
		else if (text.contains("(") || text.contains(")")) // parenthesis
			delay = MainActivity.timeDelayBracket;
		else if (text.contains("\u2012") || text.contains("\u2013")
				|| text.contains("\u2014") || text.contains("\u2015")
				|| text.contains("\u2026"))
			delay = MainActivity.timeDelayDash; // dash or ellipsis
		else if (text.matches("[^\\p{L}]*\\p{Nd}[^\\p{L}]*")) // Only digits
																// (has special
																// case so that
																// dates like
																// 1984 pause
																// longer)
			delay = MainActivity.timeDelayNumber;
		else if (text.toUpperCase().equals(text)) // All capitals (special case
													// of word below)
			delay = MainActivity.timeDelayCapital;
		else
			delay = 10;
		// Extra time grows with the excess length. With longWordLength 8 and longWordPause 5, a
		// 12-character text adds 5*10*12/8 - 50 = 25. The length includes any trailing space.
		if (text.length() > MainActivity.longWordLength)
			delay += (MainActivity.longWordDelay * 10 * text.length())
					/ MainActivity.longWordLength - MainActivity.longWordDelay * 10; // add more
																	// time to
																	// longer
																	// words
	}

	public void setSplitIndex(byte splitIndex) {
		this.splitIndex = splitIndex;
	}

	/**
	 * Prefix, split char and suffix together rebuild text, so splitIndex must be below the text
	 * length.
	 */
	public String getPrefix() {
		return text.length() == 0 ? "" : text.substring(0, splitIndex);
	}

	public String getSuffix() {
		return text.length() == 0 ? "" : text.substring(splitIndex + 1);
	}

	public String getSplitChar() {
		return text.length() == 0 ? "" : text.substring(splitIndex,
				splitIndex + 1);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isSentenceEnd() {
		return sentence_end;
	}

	/**
	 * Substring match on the lower-cased text, so a skip word inside a longer word also counts.
	 */
	public boolean containsSkipWord() {
		boolean contains = false;
		for (int i = 0; i < MainActivity.reducedWordList.size(); i++) {
			if (text.toLowerCase(Locale.getDefault()).contains(
					MainActivity.reducedWordList.get(i))) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * The word must be followed by exactly one space: "the " matches skip word "the", while "the"
	 * and "the, " do not.
	 */
	public static boolean isExactSkipWord(String s) {
		boolean exact = false;
		for (int i = 0; i < MainActivity.reducedWordList.size(); i++) {
			if (s.toLowerCase(Locale.getDefault())
					.equals(MainActivity.reducedWordList.get(i) + " ")) {
				exact = true;
				break;
			}
		}
		return exact;
	}

}
