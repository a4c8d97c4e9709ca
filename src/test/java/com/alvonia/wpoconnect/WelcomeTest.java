/*
 * Drives Welcome and InboxActivity under Robolectric against the backend process. It checks which
 * activity each button starts, what the profile dialog's buttons store, the emergency dialog's tel
 * links and the unread badge. Every test starts from verifiedUser's config, and results are read
 * back both from DbUtil and from the "profiles" object in StandInBackend.state(), keyed by phone.
 * Dialog buttons are pressed through click, which idles the main looper so posted work has run
 * before each assertion.
 */
package com.alvonia.wpoconnect;

import static com.alvonia.wpoconnect.OnboardingTest.awaitStarted;
import static com.alvonia.wpoconnect.OnboardingTest.config;
import static com.alvonia.wpoconnect.OnboardingTest.localNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Welcome: its buttons and badge, the emergency dialog and the profile form (also InboxActivity's). */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Set fresh in verifiedUser before each test and used as the key into the backend's "profiles"
     * object.
     */
    private String phone;

    @BeforeClass
    public static void backend() throws Exception {
        StandInBackend.start();
    }

    /** A user as LoginService leaves one: verified at FAC001, no profile yet. */
    @Before
    public void verifiedUser() {
        // The first character of localNumber is dropped and "+62" is prefixed, so a local
        // "0812345" becomes "+62812345".
        phone = "+62" + localNumber().substring(1);
        config("PHONE_NUMBER", phone);
        config("FACTORY_ID", "FAC001");
        config("VERIFIED_STATUS", "1");
        config("DEPARTMENT", "[\"Cutting\",\"Sewing\"]");
    }

    @Test
    public void profileFormSubmitStoresProfileAndOpensNews() throws Exception {
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        // With no contact details stored yet, the news button shows the profile form instead of
        // starting NewsActivity.
        welcome.findViewById(R.id.newsBtn).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.factoryIdNumber)).setText("ID-77");
        // In this form BUTTON_NEGATIVE submits, and with a filled field the profile is both stored
        // locally and sent.
        click(form, AlertDialog.BUTTON_NEGATIVE);

        // The start is awaited rather than read at once, unlike the other button checks.
        Intent news = awaitStarted(welcome);
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        JSONObject stored = new JSONObject(new DbUtil(welcome).getContactDetails());
        assertEquals("ID-77", stored.getString("factoryIDNumber"));
        JSONObject sent = StandInBackend.state().getJSONObject("profiles").getJSONObject(phone);
        assertEquals("ID-77", sent.getString("factoryIDNumber"));
        assertEquals("FAC001", sent.getString("factoryID"));
    }

    @Test
    public void blankSubmitAsksAgainNotNowStoresNothingNeverStoresBlankProfile() throws Exception {
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        welcome.findViewById(R.id.calenderBtn).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Submitting with every field blank shows the fill_blank toast and a new dialog, and
        // Calendar is not started.
        click(form, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(welcome.getString(R.string.fill_blank), ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The form is rebuilt rather than reshown, so the newer dialog is the one pressed next.
        assertNotSame(form, again);
        assertTrue(again.isShowing());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // Neutral starts Calendar without storing anything, so contact details stay the empty
        // string.
        click(again, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(CalendarActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new DbUtil(welcome).getContactDetails());

        welcome.findViewById(R.id.calenderBtn).performClick();
        // Positive stores a profile with blank fields and the phone number, but nothing is sent to
        // the backend.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(CalendarActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        JSONObject stored = new JSONObject(new DbUtil(welcome).getContactDetails());
        assertEquals("", stored.getString("factoryIDNumber"));
        assertEquals(phone, stored.getString("phone"));
        assertFalse(StandInBackend.state().getJSONObject("profiles").has(phone));

        // With a profile stored, Calendar opens at once.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // No new dialog may appear, which is checked by comparing the latest dialog with the one
        // captured just before the click.
        welcome.findViewById(R.id.calenderBtn).performClick();
        assertEquals(CalendarActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emergencyDialogListsStoredNumbersAsTelLinks() {
        // Two entries are stored: Police with two numbers and Fire with one.
        new DbUtil(RuntimeEnvironment.getApplication()).insertEmergencyNumber(
                "[{\"name\":\"Police\",\"phone\":[\"110\",\"021-5550110\"]},{\"name\":\"Fire\",\"phone\":[\"113\"]}]");
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        welcome.findViewById(R.id.emergencyBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // Police's numbers land in dial_1 as separate tel: spans and Fire's in dial_3, leaving
        // dial_2 with no links.
        assertEquals(List.of("tel:110", "tel:021-5550110"), links(dialog.findViewById(R.id.dial_1)));
        assertEquals(List.of(), links(dialog.findViewById(R.id.dial_2)));
        assertEquals(List.of("tel:113"), links(dialog.findViewById(R.id.dial_3)));

        // Positive starts ReportAGrievanceActivity, and the default of 0 in getIntExtra makes a
        // missing is_emergency extra fail.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent report = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ReportAGrievanceActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(1, report.getIntExtra("is_emergency", 0));
    }

    @Test
    public void buttonsOpenTheirScreensAndInboxBroadcastRaisesTheBadge() {
        // Stored contact details let the buttons below open their screens without the profile
        // form.
        config("CONTACT_DETAILS", "{\"phone\":\"" + phone + "\"}");
        // One row that is neither sent by the user (from_me 0) nor read (is_read 0) makes the
        // badge show 1 when Welcome is created.
        new DataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO messages (datetime, from_me, message_ID, is_read, message, type) VALUES (?, 0, 1, 0, ?, ?)",
                new Object[]{"2024-05-01 10:00:00", "Answer", "question"});
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        TextView badge = welcome.findViewById(R.id.msg_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        Intent inbox = new Intent("show-welcomeScreen").putExtra("message", "inbox");
        // An "inbox" broadcast raises the count by one, from 1 to 2, once the looper has delivered
        // it.
        LocalBroadcastManager.getInstance(welcome).sendBroadcast(inbox);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", badge.getText().toString());
        // A second Welcome is created and destroyed, and a synchronous broadcast afterwards leaves
        // its badge at 1, so a destroyed Welcome no longer updates.
        Welcome gone = Robolectric.buildActivity(Welcome.class).setup().destroy().get();
        LocalBroadcastManager.getInstance(welcome).sendBroadcastSync(inbox);
        assertEquals("1", ((TextView) gone.findViewById(R.id.msg_count)).getText().toString());

        // buttons and screens are parallel arrays, so entry i of one must match entry i of the
        // other.
        int[] buttons = {R.id.inboxBtn, R.id.newsBtn, R.id.askBtn, R.id.calenderBtn, R.id.settingBtn, R.id.reportBtn};
        Class<?>[] screens = {InboxActivity.class, NewsActivity.class, AskQuestionManagementActivity.class,
                CalendarActivity.class, Settings.class, ReportManagementActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            welcome.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        }
        // After the buttons have been pressed, the badge ends INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void inboxProfileLinkAndRegistrationReachTheStandIn() throws Exception {
        // This deep link opens InboxActivity straight into the profile form.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.alvonia.wpoconnect://form/profile"));
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, link).setup().get();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.factoryIdNumber)).setText("IN-5");
        click(form, AlertDialog.BUTTON_NEGATIVE);
        // The local save is awaited because it arrives on the main looper after the network round
        // trip.
        assertTrue(StandInBackend.await(() -> new DbUtil(inbox).getContactDetails().contains("IN-5")));
        assertEquals("IN-5", StandInBackend.state().getJSONObject("profiles").getJSONObject(phone).getString("factoryIDNumber"));

        // A second fresh number keeps this registration apart from the profile sent above.
        String other = "+62" + localNumber().substring(1);
        JSONObject user = new JSONObject().put("phone", other).put("factoryID", "FAC002").put("gender", "Female");
        new Registration(inbox.getApplicationContext(), inbox).registerNewUser(user, null);
        // profileOf returns null until the backend holds the profile or whenever state() throws,
        // so await keeps polling.
        assertTrue(StandInBackend.await(() -> profileOf(other) != null));
        assertEquals("Female", profileOf(other).getString("gender"));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs work the click posted, such as a new dialog or toast, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> links(TextView view) {
        List<String> urls = new ArrayList<>();
        // The cast requires the text to be Spanned, and URLs are collected in the order getSpans
        // returns them.
        Spanned text = (Spanned) view.getText();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            urls.add(span.getURL());
        }
        return urls;
    }

    private static JSONObject profileOf(String phone) {
        try {
            // optJSONObject yields null when no profile exists for that phone.
            return StandInBackend.state().getJSONObject("profiles").optJSONObject(phone);
        } catch (Exception e) {
            return null;
        }
    }
}
