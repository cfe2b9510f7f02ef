package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainActivity extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	/**
	 * longWordDelay is a level from 0 to 3 matching the dialog's None/Low/Med/High labels.
	 */
	public static int longWordDelay;
	private static Pattern pattern;
	public static ArrayList<String> reducedWordList;

	private boolean single;
	private boolean haveTimer;
	private boolean havePunctuation;
	private boolean haveTarget;
	private boolean isTotalTimer;
	private boolean haveHiding;
	private boolean haveMarker;
	private boolean infoPosOriginal;
	private boolean isActivityRunning;

	private boolean haveAutoPause;

	private int orpPosL;
	private int orpPosP;
	private int fontsize;
	private int fontType;
	private TextView tVTime;

	private int WPM_Max;
	private int WPM_interval;
	private SeekBar seekBar;

	/**
	 * Delays other than pause are stored as slider progress plus 10 and shown in steps of 0.1.
	 */
	public static int timeDelayCapital;
	public static int timeDelayNumber;
	public static int timeDelayBracket;
	public static int timeDelayDash;
	public static int timeDelayPunc;
	public static int timeDelayPause;

	private String wordlist;
	private SharedPreferences prefs;

	private Dialog currentDialog;

	
	/**
	 * Shows seven sliders for delays. OK saves all of them and reloads only if one changed.
	 */
	private void setDelayDialog() {

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View view = View.inflate(new ContextThemeWrapper(this,
				R.style.AppBaseTheme), R.layout.choose_delay_dialog, null);
		final int[] valueID = new int[] { R.id.timeDelayPause,
				R.id.timeDelayPunc, R.id.timeDelayDash, R.id.timeDelayCapital,
				R.id.timeDelayNumber, R.id.timeDelayBracket,
				R.id.timeDelayLongWord };
		final int[] seekbarID = new int[] { R.id.seekBarDelayPause,
				R.id.seekBarDelayPunc, R.id.seekBarDelayDash,
				R.id.seekBarDelayCapital, R.id.seekBarDelayNumber,
				R.id.seekBarDelayBracket, R.id.seekBarDelayLongWord };
		// Every slider shows its value minus 10, with the label at 0.1 per step: punc 30 gives
		// progress 20 and label "2.0". Pause alone is read as stored plus 10, so its progress
		// equals timeDelayPause.
		final int[] value = new int[] { timeDelayPause + 10, timeDelayPunc,
				timeDelayDash, timeDelayCapital, timeDelayNumber,
				timeDelayBracket, longWordDelay };
		final String[] longWordType = new String[] { "None", "Low", "Med",
				"High" };

		alert.setTitle(R.string.set_delay);
		final TextView[] tV = new TextView[7];
		final SeekBar[] seekBar = new SeekBar[7];
		final DecimalFormat dFormat = new DecimalFormat("0.0");

		for (int i = 0; i < 7; i++) {
			final int ii = i;
			tV[i] = (TextView) view.findViewById(valueID[i]);
			seekBar[i] = (SeekBar) view.findViewById(seekbarID[i]);
			if (i < 6) {
				seekBar[i].setProgress(value[i] - 10);
				tV[i].setText("" + dFormat.format(0.1 * (value[i] - 10)));
			} else {
				// The long-word slider indexes longWordType directly, so its value must stay
				// within 0..3 or the label lookup throws.
				seekBar[6].setProgress(value[6]);
				tV[6].setText(longWordType[value[6]]);
			}
			seekBar[i]
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							if (ii < 6)
								tV[ii].setText("" + dFormat.format(0.1 * progress));
							else
								tV[ii].setText(longWordType[progress]);
						}
					});
		}
		Button resetButton = (Button) view.findViewById(R.id.resetDelayButton);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int[] defaultValue = { 50, 30, 30, 20, 20, 20 };
				for (int i = 0; i < 6; i++) {
					seekBar[i].setProgress(defaultValue[i] - 10);
					tV[i].setText("" + dFormat.format(0.1 * (defaultValue[i] - 10)));
				}
				seekBar[6].setProgress(0);
				tV[6].setText(longWordType[0]);
			}
		});

		alert.setView(view);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Once any slider differs from its starting value, changed stays true
						// through the remaining checks.
						boolean changed = (value[0] != seekBar[0].getProgress() + 10) ? true
								: false;
						for (int i = 1; i < 6; i++) {
							changed = (!changed && (value[i] == seekBar[i]
									.getProgress() + 10)) ? false : true;
						}
						changed = (!changed && (value[6] == seekBar[6]
								.getProgress())) ? false : true;
						// Pause is stored as the raw progress; the other five add 10 back. Reset's
						// pause default of 50 becomes progress 40 and is saved as 40.
						timeDelayPause = seekBar[0].getProgress();
						timeDelayPunc = seekBar[1].getProgress() + 10;
						timeDelayDash = seekBar[2].getProgress() + 10;
						timeDelayCapital = seekBar[3].getProgress() + 10;
						timeDelayNumber = seekBar[4].getProgress() + 10;
						timeDelayBracket = seekBar[5].getProgress() + 10;
						longWordDelay = seekBar[6].getProgress();
						saveDelayPreference();

						// Loading is redone only when a delay actually changed; the new values are
						// saved either way.
						if (changed) {
							tVTime.setTypeface(null, Typeface.NORMAL);
							finishLoading();
							updateTime(0);
						}
					}

				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		AlertDialog dialog = alert.create();
		showDialog(dialog);
	}

	/**
	 * Edits the newline-separated word list that createNewPattern compiles into the word regex.
	 */
	private void wordListDialog() {

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View view = View.inflate(new ContextThemeWrapper(this,
				R.style.AppBaseTheme), R.layout.wordlist_dialog, null);

		final EditText edittext = (EditText) view
				.findViewById(R.id.edit_word_list);
		System.out.println(edittext);

		edittext.setText(wordlist);
		alert.setTitle(R.string.wordlist);

		Button resetButton = (Button) view.findViewById(R.id.resetWordButton);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edittext.setText("A.D.\nal.\na.m.\nB.C.\nca.\ncf.\nC.V.\nDr.\ne.g.\netc.\ni.e.\nMr.\nMrs.\nMs.\nPh.D.\np.m.\nU.S.\nw/o\n*-te");

			}
		});

		// Set EditText view to get user input
		alert.setView(view);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing here. We override this button later to
						// change the close behaviour.
					}
				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		final AlertDialog dialog = alert.create();
		showDialog(dialog);
		currentDialog = dialog;

		// Buttons exist only after the dialog is shown. Replacing the listener here keeps the
		// dialog open when the pattern fails to compile.
		final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tempList = edittext.getText().toString();
				System.out.println("RUN!" + tempList);
				// Unchanged text closes the dialog without recompiling or saving.
				boolean changed = (tempList.equals(wordlist)) ? false : true;
				if (changed) {
					try {
						createNewPattern(tempList);

					} catch (Exception e) {
						wordlist = tempList;
						Toast toast = Toast.makeText(getBaseContext(),
								"Invalid Format", Toast.LENGTH_SHORT);
						toast.show();
						edittext.requestFocus();
						return;
					}

					finishLoading();
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	private void saveSettingDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Enter Your Setting Name:");

		final EditText input = new EditText(this);
		input.setText("My Setting");
		input.requestFocus();
		input.selectAll();
		alert.setView(input);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing here. We override this button later to
						// change the close behaviour.
					}
				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		final AlertDialog dialog = alert.create();
		dialog.show();
		currentDialog = dialog;

		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tempString = input.getText().toString();
				// An empty name keeps the dialog open with focus on the input.
				if (tempString.equals("")) {
					Toast toast = Toast.makeText(getBaseContext(),
							"Invalid Name", Toast.LENGTH_SHORT);
					toast.show();
					input.requestFocus();
				} else {
					// Names are stored under this prefix so loadSettingDialog can find them.
					// Saving an existing name overwrites it.
					saveSetting("elsaro.wolf.preference." + tempString);
					Toast toast = Toast.makeText(getBaseContext(),
							"Settings saved!", Toast.LENGTH_SHORT);
					toast.show();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}

			}
		});
	}

	/**
	 * commit writes synchronously, so the file exists as soon as this returns.
	 */
	protected void saveSetting(String myPrefName) {

		SharedPreferences myPref = getSharedPreferences(myPrefName,
				Context.MODE_PRIVATE);
		myPref.edit()

				.putBoolean("Single", single)
				.putBoolean("HaveTimer", haveTimer)
				.putBoolean("HavePunctuation", havePunctuation)
				.putBoolean("HaveTarget", haveTarget)
				.putBoolean("HaveAutoPause", haveAutoPause)
				.putBoolean("HaveHiding", haveHiding)
				.putBoolean("HaveMarker", haveMarker)
				.putBoolean("InfoPos", infoPosOriginal)
				.putInt("WPM_Max", WPM_Max)
				.putInt("WPM_interval", WPM_interval)
				.putInt("timeDelayCapital", timeDelayCapital)
				.putInt("timeDelayNumber", timeDelayNumber)
				.putInt("timeDelayBracket", timeDelayBracket)
				.putInt("timeDelayDash", timeDelayDash)
				.putInt("timeDelayPunc", timeDelayPunc)
				.putInt("timeDelayPause", timeDelayPause)
				.putInt("longwordDelay", longWordDelay)
				.putBoolean("isTotalTimer", isTotalTimer)
				.putInt("ORPPosL", orpPosL).putInt("ORPPosP", orpPosP)
				.putInt("FontSize", fontsize).putInt("FontType", fontType)

				.commit();

	}

	/**
	 * Lists saved settings by name, with a delete icon on each row. Tapping a name loads it.
	 */
	private void loadSettingDialog() {
		String[] extraList = new String[] {};

		// SharedPreferences files are kept as "<name>.xml" in this directory, which is why ".xml"
		// is stripped for display.
		final File prefsdir = new File(getApplicationInfo().dataDir, "shared_prefs");
		if (prefsdir.exists() && prefsdir.isDirectory()) {

			FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename
							.startsWith("elsaro.wolf.preference.");
				}

			};

			// list returns null on an I/O error, so an empty list is used instead.
			extraList = prefsdir.list(filter);
			if (extraList != null) {
				for (int i = 0; i < extraList.length; i++) {
					extraList[i] = extraList[i].replace(
							"elsaro.wolf.preference.", "").replace(
							".xml", "");
				}
				Arrays.sort(extraList, String.CASE_INSENSITIVE_ORDER);
			} else {
				extraList = new String[] {};
			}
		}
		final String[] myList = extraList;

		ListAdapter adapter = new ArrayAdapter<String>(this,
				R.layout.file_list, myList) {
			@Override
			public View getView(int position, View convertView,
					final ViewGroup parent) {
				final String title = myList[position];

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View rowView = inflater.inflate(R.layout.file_list,
						parent, false);

				TextView tVName = (TextView) rowView
						.findViewById(R.id.filelistFilename);
				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.filelistIcon);

				imageView.setImageResource(R.drawable.ic_delete);
				tVName.setText(title);

				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						(new File(prefsdir, "elsaro.wolf.preference."
								+ title + ".xml")).delete();
						rowView.setVisibility(View.GONE);
					}

				});

				return rowView;
			}
		};

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Load My Setting");

		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the position of the item clicked on the list
				loadSetting("elsaro.wolf.preference."
						+ myList[which]);

				Toast toast = Toast.makeText(getBaseContext(),
						"Settings loaded!", Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		// The dialog is shown only while the activity runs, since showing it on a finished
		// activity fails.
		if (isActivityRunning) {
			currentDialog = alert.show();
		}
	}

	protected void loadSetting(String myPrefName) {
		SharedPreferences myPrefs = this.getSharedPreferences(myPrefName,
				Context.MODE_PRIVATE);
		single = myPrefs.getBoolean("Single", false);

		haveTimer = myPrefs.getBoolean("HaveTimer", true);
		havePunctuation = myPrefs.getBoolean("HavePunctuation", true);
		haveTarget = myPrefs.getBoolean("HaveTarget", true);

		haveAutoPause = myPrefs.getBoolean("HaveAutoPause", true);
		haveHiding = myPrefs.getBoolean("HaveHiding", false);
		haveMarker = myPrefs.getBoolean("HaveMarker", false);
		infoPosOriginal = myPrefs.getBoolean("InfoPos", true);

		WPM_Max = myPrefs.getInt("WPM_Max", 1000);
		// The default interval never exceeds the maximum: with a maximum of 30, the interval
		// defaults to 30.
		WPM_interval = myPrefs.getInt("WPM_interval", Math.min(WPM_Max, 50));

		timeDelayCapital = myPrefs.getInt("timeDelayCapital", 20);
		timeDelayNumber = myPrefs.getInt("timeDelayNumber", 20);
		timeDelayBracket = myPrefs.getInt("timeDelayBracket", 20);
		timeDelayDash = myPrefs.getInt("timeDelayDash", 30);
		timeDelayPunc = myPrefs.getInt("timeDelayPunc", 30);
		timeDelayPause = myPrefs.getInt("timeDelayPause", 40);
		longWordDelay = myPrefs.getInt("longwordDelay", 0);
		isTotalTimer = myPrefs.getBoolean("isTotalTimer", true);

		orpPosL = myPrefs.getInt("ORPPosL", 50);
		orpPosP = myPrefs.getInt("ORPPosP", 50);
		fontsize = myPrefs.getInt("FontSize", 50);
		fontType = myPrefs.getInt("FontType", 0);

		// Loaded values are copied into the "Paragraph" preferences so later reads of that file
		// see them.
		saveSetting("Paragraph");

		// Options are applied before finishLoading and updateTime use them.
		setOptionsProperties();
		tVTime.setTypeface(null, Typeface.NORMAL);
		finishLoading();
		updateTime(0);
	}

	private void createNewPattern(String list) {

		// Blank lines and runs of spaces are collapsed first, so split yields few empty entries
		// and a space maps to a single \s*.
		String s = list.replaceAll("\\n+", "\n");
		s = s.replaceAll(" +", " ");
		// The list is lowercased and split on newlines, with surrounding whitespace trimmed. It is
		// replaced before compiling, so it changes even if compile throws.
		reducedWordList = new ArrayList<String>(Arrays.asList(s.toLowerCase(
				Locale.getDefault()).split("\\s*\\n\\s*")));
		StringBuilder sBuilder = new StringBuilder();
		// The leading class skips opening punctuation. (?iu) makes matching case-insensitive under
		// Unicode rules.
		sBuilder.append("(?iu)" + "[^\\w\\s]*(");

		for (String s1 : reducedWordList) {
			// Entries without a wildcard that already fit the generic word shape are left out
			// because the final alternative matches them anyway. For example, "etc." is left out,
			// while "e.g." is kept because a letter follows its inner dot; "*-te" is kept for its
			// wildcard.
			if (!s1.equals("")
					&& (s1.contains("*") || !s1
							.matches("[^\\w\\s]*([\\w'\u2019]|\\d[\\.,]\\d)*[^\\w\\s]*[\\s]?"))) {
				// Escape regex characters, expand the wildcard, add a word
				// boundary after a trailing word character and allow any
				// whitespace for a space
				sBuilder.append(s1.replaceAll(
						"(\\[|\\\\|\\$|\\.|\\||\\?|\\+|\\(|\\)|\\[|\\{|\\]|\\})",
						"\\\\$1")
						.replaceAll("\\*",
										"[\\\\w'\u2019]*")
						.replaceAll("(?<=[\\w'\u2019])$",
										"\\\\b")
						.replaceAll(" ",
										"\\\\s*"));
				// Each entry ends with '|' because the generic alternative appended next closes
				// the group.
				sBuilder.append('|');
			}
		}

		// The generic word alternative comes last so listed entries are tried first and match as
		// one token. The digit rule lets "3.5" or "1,000" stay one word. Trailing punctuation and
		// at most one whitespace character are consumed.
		sBuilder.append("([\\w'\u2019]|\\d[\\.,'\u2019]\\d)*)[^\\w\\s\u2019']*[\\s]?");

		System.out.println("Pattern = " + sBuilder.toString());
		// An invalid entry throws PatternSyntaxException here, before wordlist or the stored
		// preference change.
		pattern = Pattern.compile(sBuilder.toString());
		
		wordlist = s;
		prefs.edit().putString("WordList", s).commit();
	}

	/**
	 * Only the delay values are written; the word list is saved by createNewPattern.
	 */
	protected void saveDelayPreference() {
		prefs.edit().putInt("timeDelayCapital", timeDelayCapital)
				.putInt("timeDelayNumber", timeDelayNumber)
				.putInt("timeDelayBracket", timeDelayBracket)
				.putInt("timeDelayDash", timeDelayDash)
				.putInt("timeDelayPunc", timeDelayPunc)
				.putInt("timeDelayPause", timeDelayPause)
				.putInt("longwordDelay", longWordDelay).commit();

	}

}
