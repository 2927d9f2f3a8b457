/*
 * Shows a pattern-entry screen whose behaviour depends on the "what" intent extra read in onStart.
 * The view's listener checks each drawn pattern with LockPatternUtils. On a match, it returns
 * RESULT_CODE_PASSED or, in WHAT_VALIDATE_ENTER_PROTECT mode, calls unlockIntime for the
 * "lockedPakageName" package, then finishes. On a miss, it increments a wrong-attempt counter that
 * drives the header text, a delayed clear of the drawing, a security-question link from the third
 * miss, and a lockout countdown. onResume reads the lockout deadline back, so a lockout outlasts a
 * pause, and the back key also leaves according to the mode.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.cr.utils.Constant;
import com.dorvivia.g.ad.ADModel;

import java.util.List;

public class ConfirmLockPattern extends Activity {


    // how long we wait to clear a wrong pattern
    private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;

    /**
     * Bundle key for the wrong-attempt count, so a recreated activity restores it in onCreate and
     * does not restart counting from zero.
     */
    private static final String KEY_NUM_WRONG_ATTEMPTS = "num_wrong_attempts";

    private TextView mHeaderTextView;
    private LockPatternView mLockPatternView;
    private LockPatternUtils mLockPatternUtils;
    private TextView mFooterTextView;
    private RadioGroup timeSelected=null;

    private String packageName=null;
    /**
     * Mode taken from the "what" extra in onStart, or -1 when the extra is absent; it selects what
     * a correct pattern and the back key do.
     */
    private int what;
    private CountDownTimer mCountdownTimer;
    /**
     * Wrong patterns drawn on this screen. It is reset only when a lockout countdown finishes; its
     * value 3 enables the security link, and FAILED_ATTEMPTS_BEFORE_TIMEOUT starts a lockout.
     */
    private int mNumWrongConfirmAttempts;
    private enum Stage { // how does the ui currently look?
        NeedToUnlock,
        NeedToUnlockWrong,
        LockedOut
    }
    /**
     * Becomes true at the third wrong attempt if both a stored question and a stored answer are
     * non-empty, and it is never cleared afterwards; it switches the wrong-pattern header to the
     * underlined hint.
     */
    private boolean setedSecurityQuestion;
    /**
     * The pattern listener that responds according to a user confirming
     * an existing lock pattern.
     */
    private LockPatternView.OnPatternListener
            mConfirmExistingLockPatternListener = new LockPatternView.OnPatternListener() {

        // Cancels any pending delayed clear, so a new pattern started less than 2000 ms after a
        // wrong one is not wiped out while it is being drawn.
        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }
        
        // Runs when the user lifts the finger from a complete pattern; the checkPattern result
        // decides between finishing and the wrong-attempt path.
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            if (mLockPatternUtils.checkPattern(pattern)) {
    			if(what==Constant.WHAT_VALIDATE_ENTER_MAIN){
    				
    				setResult(Constant.RESULT_CODE_PASSED);
    			}else if(what==Constant.WHAT_VALIDATE_ENTER_PROTECT){
    				// Passes the checked button's view id unchanged; onCreate checks R.id.five, so
    				// some id is present even if the user touches nothing.
    				int timeCheckedId=timeSelected.getCheckedRadioButtonId();
        			LockPatternUtils lockPatternUtils = new LockPatternUtils(ConfirmLockPattern.this);
        			lockPatternUtils.unlockIntime(ConfirmLockPattern.this,packageName,timeCheckedId);
    			}else if(what==Constant.WHAT_VALIDATE_MODIFY_PASSWORD){
    				setResult(Constant.RESULT_CODE_PASSED);
    			}

    			// Every match finishes the screen; a mode that matches no branch, such as -1,
    			// finishes without setting a result.
    			finish();

            } else {
                mNumWrongConfirmAttempts++;
                // The test is == 3, so the preferences are read once, at the third miss only; a
                // question saved after that point adds no link to this screen.
                if(mNumWrongConfirmAttempts==3){
                	SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(ConfirmLockPattern.this);
            		String question = prefs.getString("security_question", "");
                    String answer = prefs.getString("security_answer", "");
            		if(!question.equals("")&&!answer.equals("")){

            			// Set before updateStage runs further down, so the third wrong attempt
            			// itself already shows the underlined hint.
            			setedSecurityQuestion=true;
            			// Each tap on the header builds a fresh dialog and overwrites
            			// securityQuestionDialog, so the button handlers always use the dialog now
            			// on screen.
            			mHeaderTextView.setOnClickListener(new View.OnClickListener() {
            				
            				AlertDialog securityQuestionDialog;

							@Override
							public void onClick(View v) {

								Context context = v.getContext();
	                    	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                    	    builder.setTitle(R.string.security_tips);
                           	    LayoutInflater inflater = (LayoutInflater) context
    		                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								final View securityQuestionLayout = inflater.inflate(R.layout.security_question_layout,null);
                           	    final TextView scurityQuestion =(TextView)securityQuestionLayout.findViewById(R.id.security_question);
								
								securityQuestionLayout.findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Context context = v.getContext();
										SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
										String answer = prefs.getString("security_answer", "");
										// securityQuestionDialog is assigned before show(), so it
										// is set by the time any button in this layout can be
										// clicked.
										TextView securityAnswer =(TextView) securityQuestionDialog.findViewById(R.id.security_answer);
										String inputAnswer =securityAnswer.getText().toString();
										// Exact, case-sensitive match against the stored answer;
										// an empty input never passes, because the link exists
										// only when the stored answer is non-empty.
										if(inputAnswer.equals(answer)){
											LockPatternUtils lockPatternUtils = new LockPatternUtils(context);
											lockPatternUtils.resetPassword();

											Toast.makeText(context, R.string.reset_password_success, Toast.LENGTH_LONG).show();
											SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
											// After resetPassword, password_mode is stored as "0"
											// and the home screen is opened.
											sp.edit().putString("password_mode", "0").commit();
											Intent localIntent = new Intent();
											localIntent.setAction("android.intent.action.MAIN");
											localIntent.addCategory("android.intent.category.HOME");
											localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
											startActivity(localIntent);

										}else{
											// A wrong answer keeps the dialog open, clears the
											// typed text and shows the error tip.
											TextView tips =(TextView) securityQuestionDialog.findViewById(R.id.tips);
											tips.setText(R.string.your_answer_not_correct);
											securityAnswer.setText("");
											tips.setVisibility(View.VISIBLE);
											
										}
									}
								});
								securityQuestionLayout.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										securityQuestionDialog.dismiss();
										
									}
								});
								// The question is read again on every tap, so the dialog shows the
								// value stored at that moment.
								SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(ConfirmLockPattern.this);
					    		String question = prefs.getString("security_question", "");
								scurityQuestion.setText(question);
	                    	    builder.setView(securityQuestionLayout);
	                    	    securityQuestionDialog=builder.create();
	                    	    securityQuestionDialog.show();
	                    	    
								
							}
						});
            			
            		}
                }
                // Patterns shorter than MIN_PATTERN_REGISTER_FAIL still raise the counter, but
                // they can never start a lockout.
                if (pattern.size() >= LockPatternUtils.MIN_PATTERN_REGISTER_FAIL) {
                    if (mNumWrongConfirmAttempts >= LockPatternUtils.FAILED_ATTEMPTS_BEFORE_TIMEOUT) {
                	    // The returned deadline is in elapsedRealtime terms; onResume later gets
                	    // it back through getLockoutAttemptDeadline.
                	    long deadline = mLockPatternUtils.setLockoutAttemptDeadline();
                	    handleAttemptLockout(deadline);
                	} else {
            	        updateStage(Stage.NeedToUnlockWrong);
            	        postClearPatternRunnable();
            	    }
                } else {
                	updateStage(Stage.NeedToUnlockWrong);
                    postClearPatternRunnable();
                }
            }
        }

        
    };

    /**
     * Sets the header, footer and view state for a stage. NeedToUnlock and NeedToUnlockWrong
     * re-enable input, and LockedOut disables it.
     */
    private void updateStage(Stage stage) {
        switch (stage) {
            case NeedToUnlock:
                mHeaderTextView.setText(R.string.lockpattern_need_to_unlock);
                mFooterTextView.setText(R.string.lockpattern_need_to_unlock_footer);
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                break;
            case NeedToUnlockWrong:
            	if(setedSecurityQuestion)
            		mHeaderTextView.setText(Html.fromHtml("<u>"+getString(R.string.forget_password_tips)+"</u>"));
            	else
            		mHeaderTextView.setText(R.string.lockpattern_need_to_unlock_wrong);
                mFooterTextView.setText(R.string.lockpattern_need_to_unlock_wrong_footer);
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                break;
            // Leaves the texts alone; the countdown's onTick writes the lockout header and footer.
            case LockedOut:
                mLockPatternView.clearPattern();
                // enabled = false means: disable input, and have the appearance of being disabled.
                mLockPatternView.setEnabled(false); // appearance of being disabled
                break;
        }
    }

    /**
     * Removing the callback first keeps at most one clear pending and restarts the 2000 ms wait on
     * each wrong pattern.
     */
    private void postClearPatternRunnable() {
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
    }

    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLockPatternUtils = new LockPatternUtils(this);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_lock_pattern);

        mHeaderTextView = (TextView) findViewById(R.id.headerText);
        mLockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
        mFooterTextView = (TextView) findViewById(R.id.footerText);
        
        // The time group is used only in WHAT_VALIDATE_ENTER_PROTECT mode; onStart hides it in
        // every other mode.
        timeSelected = (RadioGroup)findViewById(R.id.time_selected);
        ((RadioButton) findViewById(R.id.five)).setChecked(true);

        // make it so unhandled touch events within the unlock screen go to the
        // lock pattern view.
        final LinearLayoutWithDefaultTouchRecepient topLayout
                = (LinearLayoutWithDefaultTouchRecepient)findViewById(R.id.topLayout);
        // Touches that land outside the pattern view on this screen are passed to it.
        topLayout.setDefaultTouchRecepient(mLockPatternView);

        mLockPatternView.setOnPatternListener(mConfirmExistingLockPatternListener);
        // The initial stage is set before the saved count is restored; the restored count affects
        // only later attempts.
        updateStage(Stage.NeedToUnlock);

        if (savedInstanceState != null) {
            mNumWrongConfirmAttempts = savedInstanceState.getInt(KEY_NUM_WRONG_ATTEMPTS);
        }
        LinearLayout adView = (LinearLayout) ConfirmLockPattern.this
				.findViewById(R.id.adView);

		ADModel admodel = new ADModel();
		// Loads an ad into the adView container through ADModel.
		admodel.ShowAD(this, adView, ADModel.ADMOB_AD);
    }
    
    @Override
    protected void onStart() {
    	// The extras are read again on every start, before onResume lets the user draw, so what is
    	// set before onPatternDetected can run.
    	Intent intent=getIntent();
		packageName=intent.getStringExtra("lockedPakageName");
		what=intent.getIntExtra("what",-1);
		if(what!=Constant.WHAT_VALIDATE_ENTER_PROTECT){
			timeSelected.setVisibility(View.GONE);
		}
    	super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the number of wrong attempts
        outState.putInt(KEY_NUM_WRONG_ATTEMPTS, mNumWrongConfirmAttempts);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown while the screen is hidden; onResume builds a new one from the
        // stored deadline.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // if the user is currently locked out, enforce it.
        long deadline = mLockPatternUtils.getLockoutAttemptDeadline();
        // A deadline of 0 means no lockout is in effect.
        if (deadline != 0) {
            handleAttemptLockout(deadline);
        }
    }

    /**
     * Disables input and counts down to the deadline. If the deadline has already passed, the
     * duration is not positive and CountDownTimer finishes at once, which returns to NeedToUnlock.
     */
    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        updateStage(Stage.LockedOut);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, LockPatternUtils.FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS) {

            @Override
            public void onTick(long millisUntilFinished) {
                mHeaderTextView.setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);
                // The integer division truncates, so 29500 ms left shows as 29 seconds.
                final int secondsCountdown = (int) (millisUntilFinished / 1000);
                mFooterTextView.setText(getString(
                        R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
                        secondsCountdown));
            }

            @Override
            public void onFinish() {
                // The counter goes back to 0, so a full FAILED_ATTEMPTS_BEFORE_TIMEOUT misses are
                // needed before the next lockout.
                mNumWrongConfirmAttempts = 0;
                updateStage(Stage.NeedToUnlock);
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 	  
        // Every mode consumes the back key. WHAT_VALIDATE_ENTER_MAIN and
        // WHAT_VALIDATE_MODIFY_PASSWORD return RESULT_CODE_DENY to the caller.
        // WHAT_VALIDATE_ENTER_PROTECT opens the home screen with NEW_TASK and
        // RESET_TASK_IF_NEEDED. Any other value, including -1, opens the home screen without those
        // flags.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	 
        	if(what==Constant.WHAT_VALIDATE_ENTER_MAIN){
        		setResult(Constant.RESULT_CODE_DENY);
				finish();
				return true;
        	}else if(what==Constant.WHAT_VALIDATE_ENTER_PROTECT){
        		Intent localIntent = new Intent();
				localIntent.setAction("android.intent.action.MAIN");
				localIntent.addCategory("android.intent.category.HOME");
				localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(localIntent);
				finish();
				return true;
        	}else if(what==Constant.WHAT_VALIDATE_MODIFY_PASSWORD){
        		setResult(Constant.RESULT_CODE_DENY);
        		finish();
        		return true;
        	}else{
    			Intent localIntent = new Intent();
    			localIntent.setAction("android.intent.action.MAIN");
    			localIntent.addCategory("android.intent.category.HOME");
    			startActivity(localIntent);
    			finish();
    			return true;
        	}
		}
        return super.onKeyDown(keyCode, event);
    }
    
    
    
}
