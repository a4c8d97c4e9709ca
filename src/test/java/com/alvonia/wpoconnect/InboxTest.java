/*
 * Robolectric tests of InboxActivity against StandInBackend, which is started once for the class.
 * PushTest helpers store questions and deliver pushed messages. The tests check the order of the
 * list, read marks and row links, that the app's form links start their screens or first ask for
 * the profile, and that the sync fetches what the backend keeps for the stored phone number. The
 * helpers open a link as an ACTION_VIEW intent, read the next started activity or a dialog's
 * texts, list the titles of stored messages, and post JSON to the backend over HttpURLConnection.
 */
package com.alvonia.wpoconnect;

import static com.alvonia.wpoconnect.PushTest.answer;
import static com.alvonia.wpoconnect.OnboardingTest.config;
import static com.alvonia.wpoconnect.PushTest.context;
import static com.alvonia.wpoconnect.PushTest.inboxRow;
import static com.alvonia.wpoconnect.PushTest.push;
import static com.alvonia.wpoconnect.PushTest.question;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * The inbox: its list, the app's own links it routes, and the sync with the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @BeforeClass
    public static void backend() throws Exception {
        StandInBackend.start();
    }

    @Test
    public void listsReceivedMessagesInTheOrderTheyCameAndMarksThemRead() throws Exception {
        question("question", "Can I change shifts?", "7011", 0);
        push(answer("question", "7111", "7011", "9011", "1", "Ask your supervisor."));
        push(new JSONObject().put("type", "news").put("message_id", "7211").put("datetime", "2016-10-02T08:00:00+0700")
                .put("title", "New bus route"));
        // from_me 9: the text is itself the format, and the message stays out of the thread.
        push(answer("question", "7113", "7011", "9011", "1",
                "Case %4$s: <a href=\"com.alvonia.wpoconnect://form/faq\">see the FAQ</a>").put("from_me", 9));
        // The three pushes give three unread messages; the question stored by the test adds none.
        assertEquals(3, new DbUtil(context()).messageNotRead().intValue());

        InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
        // The inbox lists the three pushed messages in the order they arrived, and opening it
        // marks them read, as the count of 0 below shows.
        assertEquals(3, inbox.listView.getAdapter().getCount());
        // The answer's row links to the response form of its question, carrying message 7111 and
        // case 9011.
        assertEquals("com.alvonia.wpoconnect://form/response/question/2/7111/9011", inboxRow(inbox, 0).getUrls()[0].getURL());
        assertTrue(inboxRow(inbox, 1).getText().toString().startsWith("A new newsletter has been published."));
        // %4$s in the from_me 9 text is filled with the case id 9011, and the anchor shows only
        // its text.
        assertEquals("Case 9011: see the FAQ", inboxRow(inbox, 2).getText().toString());
        assertEquals(0, new DbUtil(context()).messageNotRead().intValue());
        // 2 counts the question and the 7111 answer; the from_me 9 message is not part of the
        // thread.
        assertEquals(2, new DbUtil(context()).getMessagesDetail(context(), "1", "question").size());
    }

    @Test
    public void inboxAndThreadListReceivedMessagesByTheirTime() throws Exception {
        long asked = question("question", "Is Friday off?", "7021", 0);
        push(answer("question", "7124", "7021", "9021", "1", "Later"));
        // 10:30 at +0800 is 09:30 at +0700: it came later but was sent earlier.
        push(answer("question", "7125", "7021", "9021", "1", "Earlier").put("datetime", "2016-10-04T10:30:00+0800"));
        // received lists the stored titles. Earlier comes first although it was pushed second, so
        // the order follows the sent time with its offset applied.
        assertEquals(List.of("Earlier", "Later"), received());
        // Index 0 of the thread is the question itself, so the earlier answer sits at index 1.
        assertEquals("Earlier", new DbUtil(context()).getMessagesDetail(context(), String.valueOf(asked), "question").get(1).title);
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        // With a user stored, the links open their screens directly instead of first asking for
        // the profile.
        new DbUtil(context()).insertNewUser(new JSONObject().put("phone", "+6281100000402"));
        push(new JSONObject().put("type", "news").put("message_id", "7212").put("datetime", "2016-10-02T08:00:00+0700")
                .put("title", "Sports day").put("content", "<p>On Saturday.</p>").put("attachment_uri", "https://media.example/a.jpg"));

        assertEquals(FactoryFAQ.class.getName(), started("faq").getComponent().getClassName());
        Intent article = started("newsletter/7212");
        assertEquals(NewsWebViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("7212", article.getStringExtra("NEWS_ID"));
        assertEquals("Sports day", article.getStringExtra("TITLE"));
        assertEquals("<p>On Saturday.</p>", article.getStringExtra("CONTENT"));
        assertEquals("https://media.example/a.jpg", article.getStringExtra("ATTACHMENT_URI"));
        // With a profile stored, the profile link starts no other screen and shows no dialog.
        assertNull(started("profile"));
        assertNull(ShadowDialog.getLatestDialog());
        // A link with no segment, or a newsletter link with no id, opens the plain inbox.
        assertNull(started(""));
        assertNull(started("newsletter"));
    }

    @Test
    public void linksAskForTheProfileFirstWhenNoneIsStored() throws Exception {
        // Without a stored user, each form link shows an intro dialog instead of starting a
        // screen.
        assertNull(started("profile"));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(context().getString(R.string.form_profile_intro)));

        assertNull(started("newsletter/7213"));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(context().getString(R.string.form_newsletter_intro)));

        InboxActivity inbox = open("event/6/2031");
        assertNull(shadowOf(inbox).getNextStartedActivity());
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(form).contains(context().getString(R.string.form_calendar_intro)));
        // The calendar form's neutral button continues to CalendarActivity, passing month 6 and
        // year 2031 from event/6/2031 as extras.
        form.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent calendar = shadowOf(inbox).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals(6, calendar.getIntExtra("MONTHOFEVENT", 0));
        assertEquals(2031, calendar.getIntExtra("YEAROFEVENT", 0));
    }

    @Test
    public void syncShowsTheAnswersKeptForThisDeviceInTheOpenInboxOnce() throws Exception {
        // nanoTime % 100000000 gives a fresh number on each run, so only this test's messages are
        // kept for it.
        config("PHONE_NUMBER", "+62811" + System.nanoTime() % 100000000);
        config("FACTORY_ID", "FAC001");
        String text = "Is the clinic open on Sunday? " + System.nanoTime();
        JSONObject unsent = new JSONObject().put("type", "question").put("qdate", "2016-10-05T08:00:00+0700")
                .put("message_id", "0").put("question", text).put("from_me", 1).put("case_id", "").put("parent_id", "")
                .put("identity", "Share my identity").put("image_url", "");
        new DbUtil(context()).insertQuestion(unsent, 0);
        // Delivering a connectivity broadcast straight to ConnectivityService triggers the sending
        // of the unsent question.
        new ConnectivityService().onReceive(context(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(StandInBackend.await(() -> new DbUtil(context()).getUnSentMessage().length() == 0));
        // The uploaded question's id is read back from the stored list and used in the _answer
        // calls below.
        String questionId = new DbUtil(context()).allQuestion("question", "0", "5").get(0).getQuestionID();

        // The first answer also came by push; the reply written since waits to be sent, so it is the
        // newest row, with message_ID 0, and the sync asks for everything kept again.
        push(post("_answer", new JSONObject().put("question_id", questionId).put("message", "Yes, from 8 to 12.")
                .put("case_status", "1")).getJSONObject("data"));
        new DbUtil(context()).insertQuestion(new JSONObject().put("type", "question").put("qdate", "2099-01-01T08:00:00+0700")
                .put("message_id", "0").put("question", "Thanks.").put("from_me", 1).put("case_id", "")
                .put("parent_id", "1").put("status_sent", 0), 1);
        // This answer, with case status 9, is only posted to the backend and never pushed, so the
        // device can learn of it only through the inbox sync.
        post("_answer", new JSONObject().put("question_id", questionId).put("message", "And on holidays.").put("case_status", "9"));
        InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
        // Polls until the sync has filled the list with at least two rows.
        assertTrue(StandInBackend.await(() -> inbox.listView.getAdapter().getCount() >= 2));

        // The answer that came by push and again through the sync is stored once; the kept answer
        // follows it.
        assertEquals(List.of("Yes, from 8 to 12.", "And on holidays."), received());
        assertEquals(2, inbox.listView.getAdapter().getCount());
        assertEquals(0, new DbUtil(context()).messageNotRead().intValue());
        List<String> thread = new ArrayList<>();
        for (Message message : new DbUtil(context()).getMessagesDetail(context(), "1", "question")) {
            thread.add(message.title);
        }
        assertEquals(5, thread.size());   // the question, the two answers, the reply and the closing line
        assertEquals(1, Collections.frequency(thread, "Yes, from 8 to 12."));
        // showSurvey holds once the case status 9 from the sync has been stored.
        assertTrue(new DbUtil(context()).showSurvey("1", 1));
    }

    @Test
    public void syncOfAnEmptyInboxFetchesEverythingKeptForThisDevice() throws Exception {
        config("PHONE_NUMBER", "+6281100000001");   // kept in the stand-in's data.json
        Robolectric.setupActivity(InboxActivity.class);
        DbUtil db = new DbUtil(context());
        // Waits until the sync has stored the emergency numbers, then checks the messages, events,
        // news and numbers together.
        assertTrue(StandInBackend.await(() -> !db.getEmergencyNumber().isEmpty()));

        assertEquals(List.of("Health Check Week", "Fire drill"), received());
        // The fetched event and news titles are read from the calendar and news tables, not only
        // from the messages.
        assertEquals("Fire drill", db.getAllCalendarEvents()[0].title);
        assertEquals("Health Check Week", db.allNews("0", "5").get(0).getTitle());
        assertEquals("Ambulance", new JSONArray(db.getEmergencyNumber()).getJSONObject(1).getString("name"));
    }

    /** Opens the link com.alvonia.wpoconnect://form/{path} as Android would. */
    private static InboxActivity open(String path) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.alvonia.wpoconnect://form/" + path));
        // setup runs create, start and resume with the link as the activity's intent.
        return Robolectric.buildActivity(InboxActivity.class, link).setup().get();
    }

    private static Intent started(String path) {
        // Each call uses a fresh activity, so getNextStartedActivity sees only what this link
        // started and returns null when it started nothing.
        return shadowOf(open(path)).getNextStartedActivity();
    }

    private static List<String> texts(Dialog dialog) {
        return StartTest.texts(dialog.getWindow().getDecorView());
    }

    /**
     * Titles of all stored messages, in the order allMessage returns them.
     */
    private static List<String> received() {
        List<String> texts = new ArrayList<>();
        for (Message message : new DbUtil(context()).allMessage()) {
            texts.add(message.title);
        }
        return texts;
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        // Posts a JSON body to a backend path and parses the JSON reply. The tests use it to make
        // the backend hold answers the device learns of only through push or sync.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://backend.example/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // \A matches only at the start of the input, so next() returns the whole response body
            // as one token.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
