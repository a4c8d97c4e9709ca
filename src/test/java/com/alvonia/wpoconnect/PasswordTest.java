/*
 * Robolectric tests that drive the password screens and check the password that DbUtil stores.
 * Settings starts SetNewPassword when no password is stored and UpdatePassword when one is.
 * UpdatePassword checks the old code before it hands over to SetNewPassword. BlankActivity shows a
 * prompt dialog whose six fields are checked against the stored code: a match starts Welcome, and
 * a mismatch shows a failure dialog with Try again and Cancel. The helpers type a code into the
 * six token fields of any view tree, whether an activity's window or a dialog, and read and write
 * the password through a new DbUtil on the Robolectric application.
 */
package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting, checking and changing the app password; BlankActivity's lock at start. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Field order for type(): character i of a code goes into TOKENS[i], so the code the app joins
     * follows this index order.
     */
    private static final int[] TOKENS = {R.id.token_1, R.id.token_2, R.id.token_3, R.id.token_4, R.id.token_5, R.id.token_6};

    @Test
    public void settingsSetsAPasswordAndTheNextStartLocks() {
        // The test expects SetNewPassword here, so it relies on no password being stored when it
        // starts; the update test below gets UpdatePassword from the same button once a password
        // is saved.
        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.btnPassword).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetNewPassword.class.getName(), next.getComponent().getClassName());

        // The activity is built from the captured intent so that it receives whatever extras
        // Settings put on it.
        SetNewPassword set = Robolectric.buildActivity(SetNewPassword.class, next).setup().get();
        // The token fields sit on the activity's own layout here, not in a dialog, so typing
        // starts from the window's decor view.
        type(set.getWindow().getDecorView(), "482913");
        set.findViewById(R.id.btnSave).performClick();
        assertEquals("482913", db().getPassword());
        assertTrue(set.isFinishing());

        // With a password now stored, SplashActivity routes to the lock screen rather than
        // straight on.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(BlankActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rightPasswordOpensWelcome() {
        db().savePassword("482913");
        // Setup alone brings up the prompt dialog; enter() finds it as the latest dialog.
        BlankActivity blank = Robolectric.setupActivity(BlankActivity.class);
        enter(blank, "482913");
        assertEquals(Welcome.class.getName(), shadowOf(blank).getNextStartedActivity().getComponent().getClassName());
        assertTrue(blank.isFinishing());
    }

    @Test
    public void wrongPasswordShowsFailureWhoseTryAgainPromptsAgainAndCancelCloses() {
        db().savePassword("482913");
        BlankActivity blank = Robolectric.setupActivity(BlankActivity.class);
        enter(blank, "111111");
        // The failure dialog has no token fields, which is how this line tells it apart from a
        // prompt.
        Dialog failure = ShadowDialog.getLatestDialog();
        assertNull(failure.findViewById(R.id.token_1));
        // A wrong code starts nothing, so the lock holds.
        assertNull(shadowOf(blank).getNextStartedActivity());

        // Try again must close the failure dialog and show a fresh prompt, because enter() always
        // types into the latest dialog.
        failure.findViewById(R.id.btnTry).performClick();
        assertFalse(failure.isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.token_1));
        enter(blank, "482913");
        assertEquals(Welcome.class.getName(), shadowOf(blank).getNextStartedActivity().getComponent().getClassName());

        // A second, separate BlankActivity is used because the first one has already finished by
        // starting Welcome.
        BlankActivity again = Robolectric.setupActivity(BlankActivity.class);
        enter(again, "111111");
        // Cancel on the failure dialog finishes the lock screen without starting any activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void updatePasswordChecksTheOldOneThenTheNewOneReplacesIt() {
        db().savePassword("482913");
        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.btnPassword).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpdatePassword.class.getName(), next.getComponent().getClassName());
        UpdatePassword update = Robolectric.buildActivity(UpdatePassword.class, next).setup().get();

        // With all fields empty, blank_password is shown before any comparison with the old
        // password.
        update.findViewById(R.id.btnSave).performClick();
        assertEquals(string(R.string.blank_password), ShadowToast.getTextOfLatestToast());
        type(update.getWindow().getDecorView(), "111111");
        update.findViewById(R.id.btnSave).performClick();
        assertEquals(string(R.string.incorrect_old_password), ShadowToast.getTextOfLatestToast());
        // A wrong old code keeps the user on UpdatePassword.
        assertNull(shadowOf(update).getNextStartedActivity());

        // type() rewrites all six fields, so the earlier wrong code leaves nothing behind.
        type(update.getWindow().getDecorView(), "482913");
        update.findViewById(R.id.btnSave).performClick();
        next = shadowOf(update).getNextStartedActivity();
        assertEquals(SetNewPassword.class.getName(), next.getComponent().getClassName());
        // Only a correct old code moves on: SetNewPassword is started and UpdatePassword finishes
        // itself.
        assertTrue(update.isFinishing());

        SetNewPassword set = Robolectric.buildActivity(SetNewPassword.class, next).setup().get();
        // An empty new code is refused with the same toast; the screen stays open and the old
        // password is still stored.
        set.findViewById(R.id.btnSave).performClick();
        assertEquals(string(R.string.blank_password), ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        assertEquals("482913", db().getPassword());
        type(set.getWindow().getDecorView(), "775533");
        set.findViewById(R.id.btnSave).performClick();
        assertEquals("775533", db().getPassword());
    }

    /** Fields are joined as typed: a shorter code is a password of its own, and only the whole code matches. */
    @Test
    public void partialCodesAreKeptAsTypedAndOnlyTheExactCodeMatches() {
        // Only fields 1, 3 and 4 are filled. Joined in order, "4" + "" + "8" + "2" + "" + "" gives
        // "482", so blank fields add nothing.
        SetNewPassword set = Robolectric.setupActivity(SetNewPassword.class);
        ((EditText) set.findViewById(R.id.token_1)).setText("4");
        ((EditText) set.findViewById(R.id.token_3)).setText("8");
        ((EditText) set.findViewById(R.id.token_4)).setText("2");
        set.findViewById(R.id.btnSave).performClick();
        assertEquals("482", db().getPassword());

        BlankActivity blank = Robolectric.setupActivity(BlankActivity.class);
        // "4829" has one digit too many and "48" one too few; both fail even though they share a
        // prefix with "482".
        enter(blank, "4829");
        assertNull(shadowOf(blank).getNextStartedActivity());
        // Each failure needs Try again before the next attempt, so that the latest dialog is a
        // prompt again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTry).performClick();
        enter(blank, "48");
        assertNull(shadowOf(blank).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTry).performClick();
        enter(blank, "482");
        assertEquals(Welcome.class.getName(), shadowOf(blank).getNextStartedActivity().getComponent().getClassName());

        db().savePassword("482913");
        UpdatePassword update = Robolectric.setupActivity(UpdatePassword.class);
        // "48291" is the stored "482913" without its last digit; UpdatePassword refuses it and
        // starts nothing.
        type(update.getWindow().getDecorView(), "48291");
        update.findViewById(R.id.btnSave).performClick();
        assertEquals(string(R.string.incorrect_old_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    /** Types the code into the current prompt's fields and presses its continue button. */
    private static void enter(Activity blank, String code) {
        // This works only while the prompt is the most recently shown dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        type(prompt.getWindow().getDecorView(), code);
        prompt.findViewById(R.id.btnSave).performClick();
    }

    /** One character a field, from the first; the fields after the code are left blank. */
    private static void type(View root, String code) {
        // Example: for "482", i = 0..2 set "4", "8" and "2", and i = 3..5 set "", which clears
        // anything left from an earlier attempt; characters beyond the sixth are never typed.
        for (int i = 0; i < TOKENS.length; i++) {
            ((EditText) root.findViewById(TOKENS[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
    }

    private static DbUtil db() {
        // A new DbUtil on each call, so every read sees what the screens have saved by that point.
        return new DbUtil(RuntimeEnvironment.getApplication());
    }

    private static String string(int id) {
        // Resolves the app's own string resource, so the toast checks compare against the text the
        // app shows.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
