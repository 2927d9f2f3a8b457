/*
 * Tests the three unlock screens, Password, ConfirmLockPattern and CalculatorActivity, each
 * started with what=1, along with recovery by security question and the fake error dialog. Static
 * helpers build a screen, turn dot numbers into pattern cells, drag across the pattern view with
 * synthetic touch events, press calculator keys by their keypad position, and run the recovery
 * dialog. A successful unlock shows as the activity finishing with result code 200. The other
 * outcomes are read from toasts, header texts and started intents.
 */
package com.dorvivia.g.applock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvivia.g.encrypt.EncryptMD5;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The three unlock screens: password, pattern and calculator, and their recovery. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}
	/**
	 * The dots run down the left column and then one step right along the bottom row.
	 */
	static final int[] PATTERN_L = { 0, 3, 6, 7 };

	static <T extends Activity> T start(Class<T> cls, int what) {
		return Robolectric.buildActivity(cls, new Intent(app(), cls).putExtra("what", what)).setup().get();
	}

	/**
	 * Dot d maps to row d/3 and column d%3; for example, dot 7 becomes row 2, column 1.
	 */
	static List<LockPatternView.Cell> cells(int... dots) {
		List<LockPatternView.Cell> list = new ArrayList<LockPatternView.Cell>();
		for (int d : dots) {
			list.add(LockPatternView.Cell.of(d / 3, d % 3));
		}
		return list;
	}

	/** Drags a finger over the dots (numbered 0 to 8 row by row; -1 is above the grid) through the view's parent. */
	static void draw(Activity a, int... dots) {
		LockPatternView v = (LockPatternView) a.findViewById(R.id.lockPattern);
		View top = (View) v.getParent();
		float cw = v.getWidth() / 3f, ch = v.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= dots.length; i++) {
			// Math.min reuses the last dot for the trailing UP event.
			int d = dots[Math.min(i, dots.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i, action,
					v.getLeft() + (d % 3 + 0.5f) * cw, d < 0 ? v.getTop() / 2f : v.getTop() + (d / 3 + 0.5f) * ch, 0);
			top.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void assertHomeStarted() {
		Intent home = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	/** Calculator keys in keypad order; '<' deletes, '=' is OK, 'C' cancels. */
	static void press(Activity a, String keys) {
		GridView grid = (GridView) a.findViewById(R.id.keyboard);
		for (char c : keys.toCharArray()) {
			// A key's index in the string is its grid position, so '=' is child 18 and 'C' is
			// child 19. A character missing from the string gives index -1, getChildAt returns
			// null, and the click fails with a NullPointerException.
			grid.getChildAt("+-*/123(456)789<.0=C".indexOf(c)).findViewById(R.id.ib).performClick();
		}
	}

	/**
	 * Stores the question and answer, the hash of 9999 as the password, and mode "1". recover then
	 * checks that the password is reset to the hash of 1234.
	 */
	static void setQuestion() {
		prefs().edit().putString("security_question", "First pet?").putString("security_answer", "Rex")
				.putString("password", EncryptMD5.setMD5("9999")).putString("password_mode", "1").commit();
	}

	/** Opens the recovery dialog from the link, answers wrong, then right. */
	static void recover(View link) {
		link.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("First pet?", ((TextView) dialog.findViewById(R.id.security_question)).getText().toString());
		TextView answer = (TextView) dialog.findViewById(R.id.security_answer);
		// A wrong answer must show the not-correct tip and clear the answer field.
		answer.setText("Max");
		dialog.findViewById(R.id.submitBtn).performClick();
		TextView tips = (TextView) dialog.findViewById(R.id.tips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(app().getString(R.string.your_answer_not_correct), tips.getText().toString());
		assertEquals("", answer.getText().toString());

		answer.setText("Rex");
		dialog.findViewById(R.id.submitBtn).performClick();
		// A right answer resets the password to the hash of 1234 and switches to PASSWORD_PATTERN,
		// then sends the user home.
		assertEquals(EncryptMD5.setMD5("1234"), prefs().getString("password", ""));
		assertEquals(LockPatternUtils.PASSWORD_PATTERN, new LockPatternUtils(app()).getLockPattern());
		assertEquals(app().getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
		assertHomeStarted();
	}

	@Test
	public void wrongPasswordClearsAndBackSendsHome() {
		ActivityController<MainInterface> home = Robolectric.buildActivity(MainInterface.class).setup();
		// MainInterface, started without the inner flag, starts the password screen with what=1.
		Intent validate = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(1, validate.getIntExtra("what", -1));
		Password pw = Robolectric.buildActivity(Password.class, validate).setup().get();
		assertEquals(View.GONE, pw.findViewById(R.id.time_selected).getVisibility());
		// A wrong digit shows incorrect_tips and clears the field without finishing the screen.
		pw.findViewById(R.id.digit9).performClick();
		pw.findViewById(R.id.ok).performClick();
		assertEquals(app().getString(R.string.incorrect_tips), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(pw, R.id.userpass));
		assertFalse(pw.isFinishing());

		// Back sets result 500. Delivered back to MainInterface, that result leads to the home
		// screen being started.
		back(pw);
		assertEquals(500, shadowOf(pw).getResultCode());
		shadowOf(home.get()).receiveResult(validate, 500, null);
		home.pause().resume();
		assertHomeStarted();
	}

	@Test
	public void patternUnlocksAndWrongOnesLockOut() {
		new LockPatternUtils(app()).saveLockPattern(cells(PATTERN_L));
		// Once a pattern is saved, loadLockPatternIntent chooses ConfirmLockPattern.
		assertEquals(ConfirmLockPattern.class.getName(),
				new LockPatternUtils(app()).loadLockPatternIntent(null).getComponent().getClassName());

		ConfirmLockPattern wrong = start(ConfirmLockPattern.class, 1);
		assertEquals(app().getString(R.string.lockpattern_need_to_unlock), text(wrong, R.id.headerText));
		draw(wrong, 0, 1, 2, 5);
		assertEquals(app().getString(R.string.lockpattern_need_to_unlock_wrong), text(wrong, R.id.headerText));
		assertFalse(wrong.isFinishing());
		// Four more short drags make five wrong drawings in all, which triggers the lockout header
		// and a countdown footer. The footer may read 29 or 30 depending on whether a tick has
		// passed.
		for (int i = 0; i < 4; i++) {
			draw(wrong, 0, 1, 2);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.lockpattern_too_many_failed_confirmation_attempts_header),
				text(wrong, R.id.headerText));
		assertTrue(text(wrong, R.id.footerText).matches("Try again in (29|30) seconds"));
		// During the lockout, even the right pattern is ignored.
		draw(wrong, PATTERN_L);
		assertFalse("input is locked", wrong.isFinishing());
		// Advancing the looper 31 s past the countdown restores the normal header, and the right
		// pattern then unlocks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(app().getString(R.string.lockpattern_need_to_unlock), text(wrong, R.id.headerText));
		draw(wrong, PATTERN_L);
		assertTrue(wrong.isFinishing());

		// a drag that starts on the header still draws on the grid
		ConfirmLockPattern right = start(ConfirmLockPattern.class, 1);
		// Dot -1 starts the drag outside the grid, as described in the comment above.
		draw(right, -1, 0, 3, 6, 7);
		assertTrue(right.isFinishing());
		assertEquals(200, shadowOf(right).getResultCode());
	}

	@Test
	public void calculatorComputesAndUnlocksWithStarCode() {
		new LockPatternUtils(app()).setLockPattern(3);
		CalculatorActivity calc = start(CalculatorActivity.class, 1);
		// 12+3*(4-1) evaluates to 12+9, so 21 is shown.
		press(calc, "12+3*(4-1)=");
		assertEquals(app().getString(R.string.the_results_show) + "  21", text(calc, R.id.result));

		// Ten deletes clear the 10 characters of "12+3*(4-1)", so 8/0 is evaluated alone. Next,
		// "<<<" removes "8/0", leaving the invalid "+*".
		press(calc, "<<<<<<<<<<8/0=");
		assertEquals(app().getString(R.string.divisor_can_not_be_zero), ShadowToast.getTextOfLatestToast());
		press(calc, "<<<+*=");
		assertEquals(app().getString(R.string.expression_is_not_correct), ShadowToast.getTextOfLatestToast());

		// "<<" clears "+*" and "*99" is rejected as a wrong code. The next "<<" removes "99",
		// leaving "*", so the final entry is "*1234", which unlocks with result 200.
		press(calc, "<<*99=");
		assertEquals(app().getString(R.string.incorrect_tips), ShadowToast.getTextOfLatestToast());
		assertFalse(calc.isFinishing());
		press(calc, "<<1234=");
		assertTrue(calc.isFinishing());
		assertEquals(200, shadowOf(calc).getResultCode());
	}

	@Test
	public void divisionKeepsTwoPlaces() {
		CalculatorActivity calc = start(CalculatorActivity.class, 1);
		press(calc, "1.5+10/3=");
		// 10/3 is 3.333..., and 1.5 plus that is 4.8333..., shown to two places as 4.83.
		assertEquals(app().getString(R.string.the_results_show) + "  4.83", text(calc, R.id.result));
	}

	@Test
	public void passwordScreenRecoversWithSecurityQuestion() {
		setQuestion();
		Password pw = start(Password.class, 1);
		// Three OK presses with empty input count as three wrong attempts, after which the tips
		// text becomes the forget-password link.
		for (int i = 0; i < 3; i++) {
			pw.findViewById(R.id.ok).performClick();
		}
		assertEquals(app().getString(R.string.forget_password_tips), text(pw, R.id.tips));
		recover(pw.findViewById(R.id.tips));
		assertEquals("0", prefs().getString("password_mode", ""));
	}

	@Test
	public void patternScreenRecoversWithSecurityQuestion() {
		setQuestion();
		new LockPatternUtils(app()).saveLockPattern(cells(PATTERN_L));
		ConfirmLockPattern cp = start(ConfirmLockPattern.class, 1);
		// Three two-dot drags are three wrong attempts: the second still shows the wrong header,
		// and the third switches the header to the forget-password link.
		draw(cp, 0, 1);
		draw(cp, 0, 1);
		assertEquals(app().getString(R.string.lockpattern_need_to_unlock_wrong), text(cp, R.id.headerText));
		draw(cp, 0, 1);
		assertEquals(app().getString(R.string.forget_password_tips), text(cp, R.id.headerText));
		recover(cp.findViewById(R.id.headerText));
		assertEquals("0", prefs().getString("password_mode", ""));
	}

	@Test
	public void calculatorRecoversWithSecurityQuestion() {
		setQuestion();
		new LockPatternUtils(app()).setLockPattern(3);
		CalculatorActivity calc = start(CalculatorActivity.class, 1);
		// "*1" followed by two bare "=" presses makes three wrong entries.
		press(calc, "*1=");
		press(calc, "=");
		press(calc, "=");
		assertEquals(app().getString(R.string.forget_password_tips), text(calc, R.id.result));
		recover(calc.findViewById(R.id.result));
	}

	@Test
	public void noRecoveryLinkWithoutAnswer() {
		// With a question but no answer stored, the tips text stays at the default hint and offers
		// no recovery link.
		prefs().edit().putString("security_question", "First pet?").commit();
		Password pw = start(Password.class, 1);
		for (int i = 0; i < 3; i++) {
			pw.findViewById(R.id.ok).performClick();
		}
		assertEquals(app().getString(R.string.setting_hint_defaultvalue), text(pw, R.id.tips));
	}

	@Test
	public void fakeErrorGoesHome() {
		// The activity opens an error_info dialog straight away. Its positive button starts home
		// and finishes the activity.
		CustomDialogActivity fake = Robolectric.buildActivity(CustomDialogActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.error_info), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertHomeStarted();
		assertTrue(fake.isFinishing());
	}
}
