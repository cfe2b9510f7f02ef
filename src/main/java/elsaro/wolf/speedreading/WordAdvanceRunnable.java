/*
 * Playback tick that advances one word and shows it, may speak it, and reposts itself or the
 * sentence-end runnable while playback is not paused.
 */
package elsaro.wolf.speedreading;

import android.os.SystemClock;

class WordAdvanceRunnable implements Runnable {

	long t;
	final MainActivity activity;

	WordAdvanceRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Start time of this tick. Every post below is an absolute time measured from it, so time
		// spent drawing does not lengthen the interval.
		this.t = SystemClock.uptimeMillis();
		if (activity.paused == false) {
			activity.wordIndex++;
			activity.showCurrentWord();

			activity.setSeekBarPosition(0);
			// tts is called with the previous word's index only when wordIndex is at most 1 or the
			// word two back ends a sentence.
			if (activity.wordIndex > 0 && activity.wordIndex != 1
					&& !activity.words.get(activity.wordIndex - 2).isSentenceEnd())
				;
			else
				activity.tts(activity.speechEngine,
						Math.max(0, activity.wordIndex - 1));
			int delay_Time = 0;
			// While speech is playing and not ignored, nothing is posted here.
			if (activity.ignoreSpeech
					|| !activity.isSpeaking()) {
				try {
					// Delays are in tenths of wordDelay: a delay of 25 with a wordDelay of 200
					// posts 500 ms after t.
					delay_Time = activity.words.get(activity.wordIndex).getDelay(
							activity.variablePauses);
				} catch (Exception e) {
					activity.wordIndex = 0;
					activity.handleException(e, false);
					delay_Time = 10;
				}

				if (activity.paused == false) {
					if (activity.wordIndex == activity.words.size() - 1) { // End of
																// text
						if (activity.variablePauses == true) // and variable pauses
							activity.handler.postAtTime(activity.sentenceEndRunnable,
									t + activity.wordDelay
									* MainActivity.phrasePause / 10);
						else
							activity.handler.postAtTime(activity.sentenceEndRunnable, t
									+ activity.wordDelay);
					} else if (activity.variablePauses // variable pauses
							&& activity.words.get(activity.wordIndex).isSentenceEnd()) {
						activity.handler.postAtTime(activity.sentenceEndRunnable,
								t + delay_Time
								* activity.wordDelay / (10));
					} else
						// Schedule the next word
						activity.handler
								.postAtTime(
										this,
										t + delay_Time
										* activity.wordDelay / 10);
				}

			}
		}
	}

}
