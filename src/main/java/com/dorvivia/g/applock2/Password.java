/*
 * Shows a numeric keypad that checks the typed code against the stored password and then acts on
 * the caller's behalf. onCreate loads the stored value and wires the keys, and onStart clears the
 * entry and reads the "what" and package extras. Every digit press rebuilds the text in the
 * EditText, whose watcher compares the text, both hashed and literal, with the stored value, so a
 * correct code is accepted without pressing OK. Redirect then sets a result or unlocks the package
 * and finishes. Failed OK presses and Clear presses share one counter, and the third one can offer
 * a security-question reset.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.cr.utils.Constant;
import com.dorvivia.g.ad.ADModel;
import com.dorvivia.g.encrypt.EncryptMD5;

public class Password extends Activity implements View.OnClickListener {
	/** The password (MD5 of the default "1234"). */
	private String password = "813c8b9e66b904d2c1be80ff5c2d2785";

	/** The sb. */
	private StringBuilder sb;
	
	private Button clear;
	/** The ok. */
	private Button ok;
	/** The tips. */
	private TextView tips;
	/** The s_tips. */
	private String s_tips;
	/** The EditText userpass. */
	private EditText userpass;
	/** The emd5. */
	private EncryptMD5 emd5;

	/** The error count. */
	private int errorCount = 0;
	/**
	 * The checked button id of this group is passed as the unlock time in the protect branch, and
	 * the group is hidden for every other caller.
	 */
	private RadioGroup timeSelected = null;
	/**
	 * Read from the "lockedPakageName" extra, spelled as shown, and only used when unlocking a
	 * package.
	 */
	private String packageName = null;
	/**
	 * Value of the "what" extra: 1 and 3 return a result to the caller,
	 * 2 unlocks packageName for the selected time.
	 */
	private int what = -1;

	/*
	 * Digit buttons 0 to 9
	 */
	private static final int[] BUTTONS = new int[] { R.id.digit0, // 0
			R.id.digit1, // 1
			R.id.digit2, // 2
			R.id.digit3, // 3
			R.id.digit4, // 4
			R.id.digit5, // 5
			R.id.digit6, // 6
			R.id.digit7, // 7
			R.id.digit8, // 8
			R.id.digit9, // 9
	};

	/** The watcher. */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every change, including the ones caused by setText, so the full buffer is
			// checked after each digit.
			final String str = s.toString();
			final String md5str = EncryptMD5.setMD5(str);
			if (str != "") {
				// Matching the hash covers a stored MD5 value, and matching the literal text
				// covers a stored plain value, which Redirect then converts.
				if (md5str.equals(password) || str.equals(password)) {
					Redirect(str);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * On create.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);

		// Holds the digits typed so far, and userpass always shows this buffer after a digit
		// press.
		sb = new StringBuilder();
		findview();
		// Only the ten digit buttons are registered here, and onClick treats any view that is not
		// OK or Clear as a digit, so its label must be the digit text.
		for (int i = 0; i < BUTTONS.length; i++) {
			findViewById(BUTTONS[i]).setOnClickListener(this);
		}

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Without a saved "password" preference, the comparison value is the hash of "1234", so
		// that code unlocks until a password is set.
		password = sp.getString("password", EncryptMD5.setMD5("1234"));
		s_tips = sp.getString("hint", getString(R.string.setting_hint_defaultvalue));
		tips.setText(s_tips);

		clear.setOnClickListener(this);
		ok.setOnClickListener(this);

		LinearLayout adView = ((LinearLayout) findViewById(R.id.adView));
		ADModel admodel = new ADModel();
		admodel.ShowAD(this, adView, ADModel.ADMOB_AD);
	}

	/**
	 * On start.
	 */
	@Override
	protected void onStart() {
		// Clears any partial entry each time the screen becomes visible again, for example when a
		// locked app is reopened.
		sb = new StringBuilder();
		userpass.setText("");

		Intent startIntent = getIntent();
		// Extras are read again on every start, so a reused instance follows the latest intent.
		packageName = startIntent.getStringExtra("lockedPakageName");
		what = startIntent.getIntExtra("what", -1);

		if (what != 2) {
			// the time selection is only used when what == 2
			timeSelected.setVisibility(View.GONE);
		}
		super.onStart();
	}

	/**
	 * Findview.
	 */
	public void findview() {
		userpass = (EditText) findViewById(R.id.userpass);// 输入框
		// The watcher is attached here, so findview has to run before any setText on userpass, as
		// onCreate does.
		userpass.addTextChangedListener(watcher);
		clear = (Button) findViewById(R.id.clear);
		ok = (Button) findViewById(R.id.ok);
		tips = (TextView) findViewById(R.id.tips);
		timeSelected = (RadioGroup) findViewById(R.id.time_selected);
	}

	/**
	 * On create dialog.
	 * 
	 * @param id
	 *            the id
	 * @return the dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	/**
	 * Restore color.
	 */
	private void restoreColor() {
		// Undoes the red background that a failed OK press puts on the keypad area.
		findViewById(R.id.editpad).setBackgroundResource(
				R.drawable.background_color);
	}

	/**
	 * On click.
	 * 
	 * @param v
	 *            the v
	 */
	@Override
	public void onClick(View v) {
		String addstr;
		if (v.getId() == R.id.ok) {
			final String str = userpass.getText().toString();
			final String md5str = EncryptMD5.setMD5(str);
			// Repeats the watcher's test, so pressing OK with a correct code has the same effect
			// as typing it.
			if (str != "" && (md5str.equals(password) || str.equals(password))) {
				Redirect(str);
			} else {
				// 添加输入错误效果
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);// 加载动画资源文件
				findViewById(R.id.editpad).setBackgroundColor(Color.parseColor("#CD0000"));
				findViewById(R.id.editpad).startAnimation(shake); // 给组件播放动画效果

				// Counts the failed attempt toward the reset prompt.
				errorCount++;
				// Both the buffer and the field are reset, so the next digits start a new attempt
				// rather than adding to the rejected one.
				sb = new StringBuilder();
				userpass.setText("");

				Toast.makeText(this, R.string.incorrect_tips, Toast.LENGTH_SHORT).show();
			}
		} 
		else if (v.getId() == R.id.clear) {
			restoreColor();
			
			// Clear also counts as a failed attempt; for example, two wrong OK presses followed by
			// one Clear reach 3.
			errorCount++;
			sb = new StringBuilder();
			userpass.setText("");
			timeSelected.clearCheck();
		} 
		else {
			restoreColor();
			addstr = ((TextView) v).getText().toString();
			sb.append(addstr);
			// Setting the text fires the watcher, which validates the whole buffer.
			userpass.setText(sb);
		}

		// The test is for equality, so the reset link is set up while the count is exactly 3, and
		// digit presses at that count set it up again. The listener set earlier stays attached
		// after the count moves past 3.
		if (errorCount == 3) {
			// 显示重置密码提示
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String question = sharedPreferences.getString("security_question", "");
			String answer = sharedPreferences.getString("security_answer", "");
			// If either the question or the answer was never saved, no reset is offered and the
			// tip keeps showing the hint.
			if (question.equals("") || answer.equals("")) {
				return;
			}

			tips.setText(Html.fromHtml("<u>" + getString(R.string.forget_password_tips) + "</u>"));
			tips.setOnClickListener(new View.OnClickListener() {
				// Assigned just before show, so the submit and cancel handlers can only read it
				// once the dialog exists.
				AlertDialog securityQuestionDialog;

				@Override
				public void onClick(View v) {
					final Context context = v.getContext();
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.security_tips);

					LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
					View contentView = inflater.inflate(R.layout.security_question_layout, null);
					final TextView scurityQuestion = (TextView) contentView.findViewById(R.id.security_question);

					contentView.findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Context context = v.getContext();
							String answer = PreferenceManager.getDefaultSharedPreferences(context).getString("security_answer", "");
							TextView securityAnswer = (TextView) securityQuestionDialog.findViewById(R.id.security_answer);
							String inputAnswer = securityAnswer.getText().toString();
							// The answer has to match the saved one exactly, including case.
							if (inputAnswer.equals(answer)) {
								LockPatternUtils locker = new LockPatternUtils(context);
								locker.resetPassword();
								Toast.makeText(Password.this, R.string.reset_password_success, Toast.LENGTH_LONG).show();
								
								//替换密保方式时 修改lockmode
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								// Sets the saved password mode to "0" together with the reset,
								// then sends the user to the home screen. This activity is not
								// finished here.
								sp.edit().putString("password_mode", "0").commit();
								
								Intent homeIntent = new Intent();

								homeIntent.setAction(Intent.ACTION_MAIN);

								homeIntent.addCategory(Intent.CATEGORY_HOME);

								homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

								startActivity(homeIntent);
							} else {
								// A wrong answer keeps the dialog open, clears the answer field
								// and shows the error inside the dialog.
								TextView tips = (TextView) securityQuestionDialog.findViewById(R.id.tips);
								tips.setText(R.string.your_answer_not_correct);
								securityAnswer.setText("");
								tips.setVisibility(View.VISIBLE);
							}
						}

					});
					contentView.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							securityQuestionDialog.dismiss();
						}
					});
					// The question is read again on each tap, so it matches the saved preference
					// at that moment.
					String question = PreferenceManager.getDefaultSharedPreferences(Password.this).getString("security_question", "");
					scurityQuestion.setText(question);

					builder.setView(contentView);

					securityQuestionDialog = builder.create();
					securityQuestionDialog.show();

				}

			});
		}

	}

	/**
	 * Redirect.
	 * 
	 * @param str
	 *            the str
	 */
	private void Redirect(String str) {
		// A literal match means the preference held a plain value, so it is overwritten with its
		// hash. A hash match skips this step.
		if (str.equals(password)) {
			// a plain-text stored password is replaced by its MD5
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			sharedPreferences.edit()
				.putString("password", EncryptMD5.setMD5(password))
				.commit();
		}
		sb = new StringBuilder();
		userpass.setText("");

		if (what == Constant.WHAT_VALIDATE_ENTER_MAIN) {
			setResult(Constant.RESULT_CODE_PASSED);
		} 
		else if (what == Constant.WHAT_VALIDATE_ENTER_PROTECT) {
			// RadioGroup returns -1 when no time is checked, and that value is passed on as it is.
			int time_locked = timeSelected.getCheckedRadioButtonId();

			LockPatternUtils mLockPatternUtils = new LockPatternUtils(this);
			mLockPatternUtils.unlockIntime(this, packageName, time_locked);
		} 
		else if (what == Constant.WHAT_VALIDATE_MODIFY_PASSWORD) {
			setResult(Constant.RESULT_CODE_PASSED);
		}
		// Every branch finishes, including an unknown "what" of -1, which sets no result.
		finish();
	}

	/**
	 * On key down.
	 * 
	 * @param keyCode
	 *            the key code
	 * @param event
	 *            the event
	 * @return true, if successful
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {

			// Back counts as a refusal for callers that wait for a result.
			if (what == Constant.WHAT_VALIDATE_ENTER_MAIN) {

				setResult(Constant.RESULT_CODE_DENY);
				finish();
				handled = true;
			} else if (what == Constant.WHAT_VALIDATE_ENTER_PROTECT) {// 在回退时回到桌面

				// For a locked app, back opens the home screen rather than returning to the app
				// behind this screen.
				Intent localIntent = new Intent();

				localIntent.setAction(Intent.ACTION_MAIN);

				localIntent.addCategory(Intent.CATEGORY_HOME);

				localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				startActivity(localIntent);
				finish();
				handled = true;
			} else if(what == Constant.WHAT_VALIDATE_MODIFY_PASSWORD){
				setResult(Constant.RESULT_CODE_DENY);
				finish();
				handled = true;
			}
			else {
				// Without a known "what", back also goes home, but without the new-task flags.
				Intent localIntent = new Intent();

				localIntent.setAction(Intent.ACTION_MAIN);

				localIntent.addCategory(Intent.CATEGORY_HOME);

				startActivity(localIntent);
				finish();
				handled = true;
			}
			break;
		}

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

}
