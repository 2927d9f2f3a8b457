/*
 * Drives the gesture-recording screen through its two stages, drawing dots with UnlockTest.draw
 * and checking the header text and the right footer button after each step. A pattern is saved
 * after it is drawn, accepted with the right button, drawn again identically and confirmed. The
 * saved mode and pattern are then read back from preferences and LockPatternUtils and used to
 * unlock ConfirmLockPattern. The second test shows that the left button first discards the drawn
 * pattern and then closes the screen without saving anything.
 */
package com.dorvivia.g.applock2;

import static com.dorvivia.g.applock2.UnlockTest.app;
import static com.dorvivia.g.applock2.UnlockTest.draw;
import static com.dorvivia.g.applock2.UnlockTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Recording a new gesture, then unlocking with it. */
@RunWith(RobolectricTestRunner.class)
public class ChooseLockPatternTest {

	@Test
	public void recordsNewGestureThenUnlocksWithIt() {
		ChooseLockPattern choose = Robolectric.buildActivity(ChooseLockPattern.class).setup().get();
		Button next = (Button) choose.findViewById(R.id.footerRightButton);
		assertEquals(app().getString(R.string.lockpattern_recording_intro_header), text(choose, R.id.headerText));
		// Nothing has been drawn yet, so the button cannot advance.
		assertFalse(next.isEnabled());

		// a dot crossed again is not added again
		draw(choose, 0, 1, 2, 1);
		// Dots 0, 1, 2, 1 count as three distinct dots, one short of the four the header asks for.
		assertEquals("Connect at least 4 dots. Try again.", text(choose, R.id.headerText));
		assertFalse(next.isEnabled());

		draw(choose, 2, 4, 6, 8);
		assertEquals(app().getString(R.string.lockpattern_pattern_entered_header), text(choose, R.id.headerText));
		assertTrue(next.isEnabled());
		// Moves to the confirm stage, where the same button is relabelled and disabled again until
		// the pattern is repeated.
		next.performClick();
		assertEquals(app().getString(R.string.lockpattern_need_to_confirm), text(choose, R.id.headerText));
		assertEquals(app().getString(R.string.lockpattern_confirm_button_text), next.getText().toString());
		assertFalse(next.isEnabled());

		draw(choose, 0, 4, 8, 5);
		assertEquals(app().getString(R.string.lockpattern_need_to_unlock_wrong), text(choose, R.id.headerText));
		assertFalse(next.isEnabled());
		draw(choose, 2, 4, 6, 8);
		assertEquals(app().getString(R.string.lockpattern_pattern_confirmed_header), text(choose, R.id.headerText));
		next.performClick();
		// The screen closes and the "1" mode string and the gesture are written only at this
		// click, after confirmation.
		assertTrue(choose.isFinishing());
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app()).getString("password_mode", ""));
		assertEquals(LockPatternUtils.GESTURE_PATTERN, new LockPatternUtils(app()).getLockPattern());

		// The confirm screen now checks drawings against the gesture saved above.
		ConfirmLockPattern confirm = UnlockTest.start(ConfirmLockPattern.class, 1);
		draw(confirm, 0, 4, 8, 5);
		assertFalse(confirm.isFinishing());
		draw(confirm, 2, 4, 6, 8);
		assertTrue(confirm.isFinishing());
		assertEquals(200, shadowOf(confirm).getResultCode());
	}

	@Test
	public void retryDropsFirstPattern() {
		ChooseLockPattern choose = Robolectric.buildActivity(ChooseLockPattern.class).setup().get();
		draw(choose, 0, 1, 2, 5);
		choose.findViewById(R.id.footerLeftButton).performClick();
		assertEquals(app().getString(R.string.lockpattern_recording_intro_header), text(choose, R.id.headerText));
		assertFalse(choose.findViewById(R.id.footerRightButton).isEnabled());
		// the left button of the first screen cancels
		choose.findViewById(R.id.footerLeftButton).performClick();
		assertTrue(choose.isFinishing());
		// An empty string is the getString default here, so this proves no mode was written.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("password_mode", ""));
	}
}
