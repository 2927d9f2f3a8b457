/*
 * The screen flow runs through the Stage enum. Each pattern event or button click picks the next
 * Stage, and updateStage alone applies it: texts, button labels, enabled states, pattern input and
 * grid clearing. mChosenPattern holds the first valid drawing between the two rounds. The delayed
 * clearing runnable is cancelled whenever a new drawing starts or the grid is cleared, so an old
 * timer cannot wipe a fresh pattern.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * Records a new gesture: the user draws a pattern of at least
 * LockPatternUtils.MIN_LOCK_PATTERN_SIZE dots, continues, draws it again and confirms. The pattern
 * is then saved, the lock switches to gesture mode and "password_mode" becomes "1".
 */
public class ChooseLockPattern extends Activity implements View.OnClickListener {

	// how long a too short or wrong pattern stays before it is cleared
	private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;

	private TextView mHeaderText;
	private TextView mFooterText;
	private LockPatternView mLockPatternView;
	private Button mFooterLeftButton;
	private Button mFooterRightButton;
	private LockPatternUtils mLockPatternUtils;

	/** The first pattern drawn, kept to compare with the second. */
	private List<LockPatternView.Cell> mChosenPattern = null;
	/**
	 * onCreate also passes this through updateStage, so the screen matches the starting stage.
	 */
	private Stage mUiStage = Stage.Introduction;

	/** What the left button does. */
	private enum LeftButtonMode {
		Cancel(R.string.cancel, true),
		Retry(R.string.lockpattern_retry_button_text, true),
		Restart(R.string.lockpattern_restart_button_text, true);

		final int text;
		final boolean enabled;

		LeftButtonMode(int text, boolean enabled) {
			this.text = text;
			this.enabled = enabled;
		}
	}

	/** What the right button does. */
	private enum RightButtonMode {
		Continue(R.string.lockpattern_continue_button_text, true),
		/**
		 * The disabled variants keep the label but gray the button until a valid drawing allows
		 * the step.
		 */
		ContinueDisabled(R.string.lockpattern_continue_button_text, false),
		Confirm(R.string.lockpattern_confirm_button_text, true),
		ConfirmDisabled(R.string.lockpattern_confirm_button_text, false);

		final int text;
		final boolean enabled;

		RightButtonMode(int text, boolean enabled) {
			this.text = text;
			this.enabled = enabled;
		}
	}

	/** The steps of recording a pattern and how the screen looks in each. */
	private enum Stage {
		Introduction(R.string.lockpattern_recording_intro_header, R.string.lockpattern_recording_intro_footer,
				LeftButtonMode.Cancel, RightButtonMode.ContinueDisabled, true),
		ChoiceTooShort(R.string.lockpattern_recording_incorrect_too_short, R.string.lockpattern_recording_intro_footer,
				LeftButtonMode.Retry, RightButtonMode.ContinueDisabled, true),
		/**
		 * A footer of -1 means no footer text, so updateStage clears the footer instead of looking
		 * up a resource. Input is off here and in ChoiceConfirmed, so the accepted drawing stays
		 * on screen until a button is pressed.
		 */
		FirstChoiceValid(R.string.lockpattern_pattern_entered_header, -1,
				LeftButtonMode.Retry, RightButtonMode.Continue, false),
		NeedToConfirm(R.string.lockpattern_need_to_confirm, -1,
				LeftButtonMode.Restart, RightButtonMode.ConfirmDisabled, true),
		ConfirmWrong(R.string.lockpattern_need_to_unlock_wrong, -1,
				LeftButtonMode.Restart, RightButtonMode.ConfirmDisabled, true),
		ChoiceConfirmed(R.string.lockpattern_pattern_confirmed_header, -1,
				LeftButtonMode.Restart, RightButtonMode.Confirm, false);

		final int headerMessage;
		final int footerMessage;
		final LeftButtonMode leftMode;
		final RightButtonMode rightMode;
		final boolean patternEnabled;

		Stage(int headerMessage, int footerMessage, LeftButtonMode leftMode,
				RightButtonMode rightMode, boolean patternEnabled) {
			this.headerMessage = headerMessage;
			this.footerMessage = footerMessage;
			this.leftMode = leftMode;
			this.rightMode = rightMode;
			this.patternEnabled = patternEnabled;
		}
	}

	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	private LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			mHeaderText.setText(R.string.lockpattern_recording_inprogress);
			mFooterText.setText("");
			// Both buttons stay disabled while drawing; the updateStage call from
			// onPatternDetected sets them again as the new Stage says.
			mFooterLeftButton.setEnabled(false);
			mFooterRightButton.setEnabled(false);
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			// In the confirm round the two drawings are compared as strings. Length is not checked
			// again, so any mismatch gives ConfirmWrong.
			if (mUiStage == Stage.NeedToConfirm || mUiStage == Stage.ConfirmWrong) {
				if (LockPatternUtils.patternToString(mChosenPattern).equals(
						LockPatternUtils.patternToString(pattern))) {
					updateStage(Stage.ChoiceConfirmed);
				} else {
					updateStage(Stage.ConfirmWrong);
				}
			} else if (pattern.size() < LockPatternUtils.MIN_LOCK_PATTERN_SIZE) {
				updateStage(Stage.ChoiceTooShort);
			} else {
				// The view passes a fresh copy of its list, so keeping this reference is not
				// affected by later drawing.
				mChosenPattern = pattern;
				updateStage(Stage.FirstChoiceValid);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLockPatternUtils = new LockPatternUtils(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_lock_pattern);

		mHeaderText = (TextView) findViewById(R.id.headerText);
		mLockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
		mFooterText = (TextView) findViewById(R.id.footerText);
		mFooterLeftButton = (Button) findViewById(R.id.footerLeftButton);
		mFooterRightButton = (Button) findViewById(R.id.footerRightButton);

		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mFooterLeftButton.setOnClickListener(this);
		mFooterRightButton.setOnClickListener(this);

		updateStage(Stage.Introduction);
	}

	public void onClick(View v) {
		if (v == mFooterLeftButton) {
			// Only Introduction uses Cancel; in every other stage the left button returns to
			// Introduction with the first pattern dropped.
			if (mUiStage.leftMode == LeftButtonMode.Cancel) {
				finish();
			} else {
				// retry or restart: begin again with a new first pattern
				mChosenPattern = null;
				mLockPatternView.clearPattern();
				updateStage(Stage.Introduction);
			}
		} else if (v == mFooterRightButton) {
			// The disabled modes fall through and do nothing; their button is grayed in those
			// stages anyway.
			if (mUiStage.rightMode == RightButtonMode.Continue) {
				updateStage(Stage.NeedToConfirm);
			} else if (mUiStage.rightMode == RightButtonMode.Confirm) {
				saveChosenPatternAndFinish();
			}
		}
	}

	private void saveChosenPatternAndFinish() {
		// The pattern is stored before "password_mode" is switched.
		mLockPatternUtils.saveLockPattern(mChosenPattern);
		// Setting reads "1" as gesture mode
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("password_mode", "1").commit();
		finish();
	}

	private void updateStage(Stage stage) {
		mUiStage = stage;

		if (stage == Stage.ChoiceTooShort) {
			// The too-short header is a format string filled with the minimum dot count.
			mHeaderText.setText(getString(stage.headerMessage, LockPatternUtils.MIN_LOCK_PATTERN_SIZE));
		} else {
			mHeaderText.setText(stage.headerMessage);
		}
		if (stage.footerMessage == -1) {
			mFooterText.setText("");
		} else {
			mFooterText.setText(stage.footerMessage);
		}

		mFooterLeftButton.setText(stage.leftMode.text);
		mFooterLeftButton.setEnabled(stage.leftMode.enabled);
		mFooterRightButton.setText(stage.rightMode.text);
		mFooterRightButton.setEnabled(stage.rightMode.enabled);

		if (stage.patternEnabled) {
			mLockPatternView.enableInput();
		} else {
			mLockPatternView.disableInput();
		}

		// Introduction and NeedToConfirm start from an empty grid. The two error stages show the
		// drawing in red and clear it after WRONG_PATTERN_CLEAR_TIMEOUT_MS, removing any earlier
		// timer first so only one is pending.
		switch (stage) {
		case Introduction:
		case NeedToConfirm:
			mLockPatternView.clearPattern();
			break;
		case ChoiceTooShort:
		case ConfirmWrong:
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
			break;
		default:
			break;
		}
	}
}
