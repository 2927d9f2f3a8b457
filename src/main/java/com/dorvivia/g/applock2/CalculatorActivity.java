/*
 * Runs a calculator screen that also serves as the lock screen. The equals key either evaluates
 * the typed expression or, when the text starts with an asterisk, checks the rest against the
 * stored password hash. onStart reads the locked package name and a what code from the start
 * intent, and a correct password uses what to choose between returning a passed result and
 * unlocking that package. Wrong passwords are counted, and on the third one a link to a
 * security-question dialog appears if a question and answer are stored. The activity finishes
 * whenever it stops.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.cr.utils.Constant;
import com.dorvivia.cr.utils.MyArithmetic;
import com.dorvivia.g.ad.ADModel;
import com.dorvivia.g.encrypt.EncryptMD5;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalculatorActivity extends Activity implements OnClickListener {

    /**
     * Holds the expression being typed; every keypad listener edits this text.
     */
    private EditText inputText;
    private TextView result;
    private GridView keyboardGrid;
    /**
     * Keypad entries, one map per key with the keys bl, icon and listen, in grid order; built once
     * in setGricView and handed to MyAdapter.
     */
    private List<Map<String, Object>> list;

    /**
     * Stays null until onStart reads the lockedPakageName extra, and remains null if the intent
     * lacks it.
     */
    private String packageName = null;
    /**
     * Counts wrong passwords in this instance and is never reset here, so the forgot-password link
     * is set up only when the count equals 3, not on later misses.
     */
    private int errorCount = 0;
    /**
     * Is -1 when the start intent carries no what extra.
     */
    private int what;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_calculator);

        inputText = (EditText) findViewById(R.id.context);
        result = (TextView) findViewById(R.id.result);

        // Builds the keypad grid before the ad view is filled.
        setGricView();

        LinearLayout adView = (LinearLayout) this.findViewById(R.id.adview);
        ADModel admodel = new ADModel();
        admodel.ShowAD(this, adView, ADModel.ADMOB_AD);

    }

    @Override
    protected void onStart() {
        // Extras are read on each start, but onStop finishes the activity, so in practice this
        // runs once per instance.
        Intent startIntent = getIntent();
        packageName = startIntent.getStringExtra("lockedPakageName");
        what = startIntent.getIntExtra("what", -1);
        super.onStart();
    }

    private void Calculation() {

        // A leading asterisk selects password mode: for input *5678 only 5678 is hashed and
        // checked. Because * is also the multiply key, an expression starting with * never reaches
        // the calculator.
        if (inputText.getText().toString().startsWith("*")) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // Default password is "1234"
            String fixedPwd = settings.getString("password", EncryptMD5.setMD5("1234"));
            // Hashes everything after the asterisk with the same EncryptMD5.setMD5 used for the
            // default, so the two strings can be compared directly.
            String IntoPwd = EncryptMD5.setMD5(inputText.getText().toString().substring(1,
                    inputText.getText().toString().length()));

            if (IntoPwd.equals(fixedPwd)) {

                // Main and modify-password checks both hand RESULT_CODE_PASSED back to the caller,
                // while the protect check unlocks packageName itself. Any other what value falls
                // through and just finishes.
                if (what == Constant.WHAT_VALIDATE_ENTER_MAIN) {
                    setResult(Constant.RESULT_CODE_PASSED);
                } else if (what == Constant.WHAT_VALIDATE_ENTER_PROTECT) {
                    LockPatternUtils mLockPatternUtils = new LockPatternUtils(this);
                    mLockPatternUtils.unlockIntime(this, packageName, -1);
                } else if (what == Constant.WHAT_VALIDATE_MODIFY_PASSWORD) {
                    setResult(Constant.RESULT_CODE_PASSED);
                }
                // Finishes on every match, including an unrecognised what.
                this.finish();
            } else {
                Toast.makeText(this, R.string.incorrect_tips, Toast.LENGTH_SHORT).show();
                // A miss shows a toast and leaves the input as typed.
                errorCount++;
                if (errorCount == 3) {
                    // Offer the security question only when both question and answer are set.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String question = sharedPreferences.getString("security_question", "");
                    String answer = sharedPreferences.getString("security_answer", "");
                    if (!question.equals("") && !answer.equals("")) {
                        // add clickable text
                        TextView tips = (TextView) findViewById(R.id.result);
                        tips.setVisibility(View.VISIBLE);
                        String tipMessage = getString(R.string.forget_password_tips);
                        tips.setText(Html.fromHtml("<u>" + tipMessage + "</u>"));
                        // Builds a new dialog on each tap, so the question and answer fields start
                        // fresh every time.
                        tips.setOnClickListener(new OnClickListener() {

                            // Kept on the listener so the submit and cancel listeners can reach
                            // the dialog created further down; they only run after show(), when it
                            // is already set.
                            AlertDialog securityQuestionDialog;

                            @Override
                            public void onClick(View v) {

                                Context ctx = v.getContext();
                                AlertDialog.Builder b = new AlertDialog.Builder(ctx);
                                b.setTitle(R.string.security_tips);
                                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View layout = inflater.inflate(R.layout.security_question_layout, null);
                                TextView scurityQuestion = (TextView) layout.findViewById(R.id.security_question);
                                View btn = layout.findViewById(R.id.submitBtn);
                                btn.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        Context ctx = v.getContext();
                                        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(ctx);
                                        String answer = pf.getString("security_answer", "");
                                        // Looks the answer field up through the dialog rather than
                                        // the inflated layout; both hold the same views after
                                        // setView.
                                        TextView securityAnswer = (TextView) securityQuestionDialog.findViewById(R.id.security_answer);
                                        String inputAnswer = securityAnswer.getText().toString();
                                        // Compares the typed text with the stored answer exactly,
                                        // so case and spacing must match.
                                        if (inputAnswer.equals(answer)) {
                                            LockPatternUtils l = new LockPatternUtils(ctx);
                                            // After the reset the user is sent to the home screen;
                                            // the dialog is not dismissed here, and the activity's
                                            // onStop finishes it once home comes to the front.
                                            l.resetPassword();
                                            Toast.makeText(CalculatorActivity.this, R.string.reset_password_success,
                                                    Toast.LENGTH_LONG).show();
                                            Intent home = new Intent();
                                            home.setAction(Intent.ACTION_MAIN);
                                            home.addCategory(Intent.CATEGORY_HOME);
                                            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                            startActivity(home);
                                        } else {
                                            TextView tips = (TextView) securityQuestionDialog.findViewById(R.id.tips);
                                            tips.setText(R.string.your_answer_not_correct);
                                            // On a wrong answer the field is cleared and a message
                                            // shown, and the dialog stays open for another try.
                                            securityAnswer.setText("");
                                            tips.setVisibility(View.VISIBLE);
                                        }

                                    }
                                });
                                View cancel = layout.findViewById(R.id.cancelBtn);
                                cancel.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        securityQuestionDialog.dismiss();
                                    }
                                });
                                // The question is read again at tap time, so it shows the value
                                // stored now.
                                String question = PreferenceManager.getDefaultSharedPreferences(CalculatorActivity.this)
                                        .getString("security_question", "");
                                scurityQuestion.setText(question);
                                b.setView(layout);
                                securityQuestionDialog = b.create();
                                securityQuestionDialog.show();

                            }
                        });
                    }
                }
            }
        } else {

            // Builds the evaluator from the raw input text, passing 2 and HALF_UP rounding.
            MyArithmetic myArithmetic =
                    new MyArithmetic(inputText.getText().toString(), 2, RoundingMode.HALF_UP);

            Toast t;
            try {
                // The label is set before calculate runs, so if calculate throws the label stays
                // without a value and a toast explains the error.
                result.setText(R.string.the_results_show);
                result.append("  " + myArithmetic.calculate());

            } catch (ArithmeticException e) {
                // ArithmeticException is caught first and reported as division by zero; any other
                // exception is treated as a malformed expression.
                t = Toast.makeText(this, R.string.divisor_can_not_be_zero, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            } catch (Exception e) {
                t = Toast.makeText(this, R.string.expression_is_not_correct, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }

        }
    }

    public void initButtonOlick() {
    }

    /**
     * Required by OnClickListener; keypad taps are handled by the listeners stored in list
     * instead.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Returns true for every key, so no key gets default handling. Back opens the home screen
     * instead of closing the activity, and onStop then finishes it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent localIntent = new Intent();
            localIntent.setAction(Intent.ACTION_MAIN);
            localIntent.addCategory(Intent.CATEGORY_HOME);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(localIntent);
        }
        return true;
    }

    /**
     * Adds 20 entries in the order the grid shows them: four operators, then digits, parentheses,
     * backspace, point, zero, equals and cancel, each with its icon and a listener.
     */
    private void setGricView() {

        keyboardGrid = (GridView) findViewById(R.id.keyboard);
        // 新建List
        list = new ArrayList<Map<String, Object>>();
        // 每个项目都是map
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_jia_normal);
        // 添加点击事件
        OnClickListener l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("+");
            }
        };
        map.put("listen", l);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_jian_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("-");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_cheng_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("*");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_chu_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("/");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_1_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("1");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_2_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("2");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_3_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("3");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_zuo_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("(");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_4_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("4");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_5_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("5");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_6_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("6");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_you_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append(")");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_7_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("7");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_8_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("8");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_9_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("9");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_back_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes only the last character and does nothing on empty input.
                if (inputText.length() > 0)
                    inputText.getText().delete(inputText.length() - 1, inputText.length());
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_dian_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append(".");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_0_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputText.append("0");
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_ok_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Equals runs Calculation, which decides between password check and arithmetic.
                Calculation();
            }
        };
        map.put("listen", l);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("bl", true);
        map.put("icon", R.drawable.dialer_cancel_normal);
        l = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only an empty-string package name returns RESULT_CODE_DENY and finishes here;
                // null or a real package name goes to the home screen instead, and onStop then
                // finishes the activity.
                if (packageName != null && packageName.equals("")) {
                    setResult(Constant.RESULT_CODE_DENY);
                    CalculatorActivity.this.finish();
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(Intent.ACTION_MAIN);
                    localIntent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(localIntent);
                }
            }
        };
        map.put("listen", l);
        list.add(map);
        // The adapter takes the finished list, so entries added after this would not be shown.
        MyAdapter adapter = new MyAdapter(this, list);
        keyboardGrid.setAdapter(adapter);
    }

    @Override
    protected void onStop() {
        // Finishing on every stop means that leaving the screen ends the lock attempt, and the
        // next lock request starts a new instance with errorCount at zero.
        this.finish();
        super.onStop();
    }

}
