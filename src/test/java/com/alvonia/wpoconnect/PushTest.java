/*
 * Feeds JSON payloads to MyFirebaseMessagingService.onMessageReceived under the "message" key, or
 * sends them as a "pushy.me" broadcast, and checks the results through InboxActivity rows, the
 * QuestionDetail and GrievanceDetail threads, NewsActivity, CalendarActivity and Welcome.
 * question() seeds the user's own rows through DbUtil, and answer() builds backend-style replies
 * that point at those rows by question_id. follow() opens an inbox row's link the way a tap would,
 * with InboxActivity routing it to the target screen. StandInBackend is started once for the
 * class; one test reads what it received through state(). The helpers are static and
 * package-visible so that InboxTest can use them.
 */
package com.alvonia.wpoconnect;

import static com.alvonia.wpoconnect.OnboardingTest.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushed messages, through MyFirebaseMessagingService, reaching the inbox, the threads, the news,
 * the calendar and Welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Runs once before any test of the class, so all tests share one backend and its accumulated
     * state.
     */
    @BeforeClass
    public static void backend() throws Exception {
        StandInBackend.start();
    }

    @Test
    public void answerAppearsInTheInboxAndOpensItsThread() throws Exception {
        // The returned local row id becomes the thread's qID, while the answer below refers to the
        // question by its message id "7001".
        long root = question("question", "When is the salary paid?", "7001", 0);
        // Arguments: type, the answer's own message id, the question's message id, case id, case
        // status ("1" keeps the case open) and text.
        push(answer("question", "7101", "7001", "9001", "1", "On the 25th of every month."));

        InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
        // The seeded question is the user's own and adds no inbox row, so the single row is the
        // answer's.
        assertEquals(1, inbox.listView.getAdapter().getCount());
        TextView row = inboxRow(inbox, 0);
        // startsWith because the row text continues after this sentence.
        assertTrue(row.getText().toString().startsWith("Your question has been answered (7101)."));

        Activity thread = follow(row, QuestionDetail.class);
        // The thread is keyed by the local id of the root question, not by any backend message id.
        assertEquals(String.valueOf(root), thread.getIntent().getStringExtra("qID"));
        assertEquals(List.of("When is the salary paid?", "On the 25th of every month."), titles(thread));
        // An open case keeps the reply button visible.
        assertEquals(View.VISIBLE, thread.findViewById(R.id.sendBtn).getVisibility());
    }

    @Test
    public void closedAnswerToAReplyClosesTheWholeGrievanceThread() throws Exception {
        long root = question("grievance", "The exit door is locked.", "7002", 0);
        push(answer("grievance", "7102", "7002", "9002", "1", "We will check it."));
        // A reply of the user's own, stored under the root by its local id.
        question("grievance", "It is still locked today.", "7003", root);
        // The answer names the user's reply, not the first message: it still joins that thread.
        push(answer("grievance", "7103", "7003", "9002", "9", "The door is open again."));

        // Row 1 of the two answer rows is the one followed here; both answers lead to the same
        // GrievanceDetail thread.
        Activity thread = follow(inboxRow(Robolectric.setupActivity(InboxActivity.class), 1), GrievanceDetail.class);
        // All four messages are listed in order, and a closed case adds the question_closed text
        // as the last entry.
        assertEquals(List.of("The exit door is locked.", "We will check it.", "It is still locked today.",
                "The door is open again.", thread.getString(R.string.question_closed)), titles(thread));
        // Status "9" in the last answer closes the case, so replying is hidden.
        assertEquals(View.INVISIBLE, thread.findViewById(R.id.sendBtn).getVisibility());
        // Leaving a closed, unrated thread opens the survey dialog, which is recognised by its
        // seekBar.
        thread.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.seekBar));
    }

    @Test
    public void repliesThatWaitedForTheCaseIdGoOutWithIt() throws Exception {
        // The phone number and factory id are configured before the reply is resent.
        config("PHONE_NUMBER", "+6281100000302");
        config("FACTORY_ID", "FAC001");
        long root = question("question", "May I take leave in May?", "7004", 0);
        // The nanoTime suffix keeps this text unique in the backend state, which holds entries
        // from every test of the class.
        String reply = "Waiting reply " + System.nanoTime();
        // An unsent reply (status_sent 0) with an empty case_id, attached to the root by its local
        // id.
        JSONObject unsent = new JSONObject().put("type", "question").put("qdate", "2016-10-01T08:00:00+0700")
                .put("message_id", "0").put("question", reply).put("from_me", 1).put("case_id", "")
                .put("parent_id", String.valueOf(root)).put("status_sent", 0);
        // The second argument is 1, as question() passes it for replies.
        new DbUtil(context()).insertQuestion(unsent, 1);

        // The answer carries case id "9004" for question 7004; this is what lets the waiting reply
        // go out.
        push(answer("question", "7104", "7004", "9004", "1", "Which days?"));

        // Sending happens off the test thread, so the test polls until the backend holds the
        // reply.
        assertTrue(StandInBackend.await(() -> sent(reply) != null));
        assertEquals("9004", sent(reply).getString("case_id"));
        // The resent reply keeps the root's local id as its parent.
        assertEquals(String.valueOf(root), sent(reply).getString("parent_id"));
    }

    @Test
    public void newsItemAppearsInTheNewsAndTheInbox() throws Exception {
        push(new JSONObject().put("type", "news").put("message_id", "7201").put("datetime", "2016-10-02T08:00:00+0700")
                .put("title", "Canteen opens at seven").put("content", "<p>From Monday.</p>"));

        // The pushed news item is stored and listed with its title and message id.
        NewsActivity news = Robolectric.setupActivity(NewsActivity.class);
        ListView list = news.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Canteen opens at seven", ((News) list.getAdapter().getItem(0)).getTitle());
        assertEquals("7201", ((News) list.getAdapter().getItem(0)).getNewsID());

        TextView row = inboxRow(Robolectric.setupActivity(InboxActivity.class), 0);
        // The inbox row's first link is built from the news item's message id.
        assertEquals("com.alvonia.wpoconnect://form/newsletter/7201", row.getUrls()[0].getURL());
    }

    @Test
    public void eventsAppearInTheCalendarOnTheirMonth() throws Exception {
        // A user row with a phone number is stored before the event push.
        new DbUtil(context()).insertNewUser(new JSONObject().put("phone", "+6281100000304"));
        // Both events start in the same month, so the calendar opens on that month and lists both.
        JSONArray calendars = new JSONArray()
                .put(event(41, "Safety training", "2031-03-12T09:00:00+0700"))
                .put(event(42, "Union meeting", "2031-03-20T14:00:00+0700"));
        push(new JSONObject().put("type", "event").put("message_id", "7301").put("datetime", "2016-10-03T08:00:00+0700")
                .put("calendars", calendars));

        Activity calendar = follow(inboxRow(Robolectric.setupActivity(InboxActivity.class), 0), CalendarActivity.class);
        // Month and year come from the events' start dates, not from the push's own datetime.
        assertEquals(3, calendar.getIntent().getIntExtra("MONTHOFEVENT", 0));
        assertEquals(2031, calendar.getIntent().getIntExtra("YEAROFEVENT", 0));
        ListView events = calendar.findViewById(R.id.eventList);
        assertEquals(2, events.getAdapter().getCount());
        // The later-starting event is the second item as the adapter lists them.
        assertEquals("Union meeting", ((CalendarEvent) events.getAdapter().getItem(1)).title);
    }

    @Test
    public void emergencyNumbersReachWelcomesDialog() throws Exception {
        JSONArray numbers = new JSONArray()
                .put(new JSONObject().put("name", "Police").put("phone", new JSONArray().put("110").put("112")))
                .put(new JSONObject().put("name", "Fire").put("phone", new JSONArray().put("113")));
        push(new JSONObject().put("type", "emergency").put("message_id", "7401").put("emergency", numbers));

        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        welcome.findViewById(R.id.emergencyBtn).performClick();
        TextView police = ShadowDialog.getLatestDialog().findViewById(R.id.dial_1);
        TextView fire = ShadowDialog.getLatestDialog().findViewById(R.id.dial_3);
        // The numbers come from the payload, several of them joined with " or ". The labels are
        // the screen's own text: the payload name "Fire" is shown as "Fire brigade".
        assertEquals("Police: 110 or 112", police.getText().toString());
        assertEquals("Fire brigade: 113", fire.getText().toString());
        // An emergency push leaves the unread count at zero.
        assertEquals(0, new DbUtil(context()).messageNotRead().intValue());
    }

    @Test
    public void malformedMessagesAreDroppedWithoutACrash() throws Exception {
        // A question is seeded so that the malformed answers below have a thread to reach.
        question("question", "Is overtime paid?", "7005", 0);
        // A bundle without the "message" key.
        Bundle noMessage = new Bundle();
        noMessage.putString("other", "{}");
        service().onMessageReceived(new RemoteMessage(noMessage));
        // Truncated JSON that cannot be parsed.
        pushText("{\"type\": \"question\", ");
        // An answer with its text removed.
        JSONObject noText = answer("question", "7105", "7005", "9005", "1", "Yes.");
        noText.remove("message");
        push(noText);
        // A closing answer with its case status removed.
        JSONObject noStatus = answer("question", "7106", "7005", "9005", "9", "Yes.");
        noStatus.remove("case_status");
        push(noStatus);
        // An event whose start date cannot be parsed.
        push(new JSONObject().put("type", "event").put("message_id", "7302").put("datetime", "2016-10-03T08:00:00+0700")
                .put("calendars", new JSONArray().put(event(43, "Picnic", "next Sunday"))));

        DbUtil db = new DbUtil(context());
        assertEquals(0, db.allMessage().size());
        assertEquals(0, db.getAllCalendarEvents().length);
        // The noText answer carried case id "9005", yet the case id stays "0", so a malformed
        // message is dropped as a whole rather than partly applied.
        assertEquals("0", db.getCaseID("7005"));
        // No notification is raised for any dropped message.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void pushyBroadcastReachesTheThreadAndTheInbox() throws Exception {
        long root = question("question", "Is Saturday a work day?", "7007", 0);
        // A broadcast with no message extra comes first and must not stop the valid one that
        // follows.
        context().sendBroadcast(new Intent("pushy.me"));
        Intent push = new Intent("pushy.me");
        push.putExtra("message", answer("question", "7108", "7007", "9007", "1", "Only in March.").toString());
        context().sendBroadcast(push);
        // Running the main looper delivers the queued broadcasts to their receivers.
        shadowOf(Looper.getMainLooper()).idle();

        InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
        assertEquals(1, inbox.listView.getAdapter().getCount());
        Activity thread = follow(inboxRow(inbox, 0), QuestionDetail.class);
        assertEquals(String.valueOf(root), thread.getIntent().getStringExtra("qID"));
        assertEquals(List.of("Is Saturday a work day?", "Only in March."), titles(thread));
    }

    @Test
    public void eachMessageRaisesItsNotificationAndWelcomesBadgeUntilTheInboxOpens() throws Exception {
        question("question", "Where is the clinic?", "7006", 0);
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        TextView badge = welcome.findViewById(R.id.msg_count);
        // With nothing unread, the badge is hidden.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        push(answer("question", "7107", "7006", "9006", "1", "Next to the canteen."));
        push(new JSONObject().put("type", "news").put("message_id", "7202").put("datetime", "2016-10-04T08:00:00+0700")
                .put("title", "Clinic hours"));
        // Running the main looper lets Welcome pick up the new unread count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // Each message raises its own notification, here ids 2 and 3.
        assertNotNull(shadowOf(notifications()).getNotification(2));
        assertNotNull(shadowOf(notifications()).getNotification(3));

        // Opening the inbox cancels notification 2 only; notification 3 stays.
        welcome.findViewById(R.id.inboxBtn).performClick();
        assertNull(shadowOf(notifications()).getNotification(2));
        assertNotNull(shadowOf(notifications()).getNotification(3));
        Intent opened = shadowOf(welcome).getNextStartedActivity();
        // Building the InboxActivity that was started marks the messages read, so a new Welcome
        // shows "0" and hides the badge.
        Robolectric.buildActivity(InboxActivity.class, opened).setup();
        TextView badgeAfter = Robolectric.setupActivity(Welcome.class).findViewById(R.id.msg_count);
        assertEquals("0", badgeAfter.getText().toString());
        assertEquals(View.INVISIBLE, badgeAfter.getVisibility());
    }

    // ---- helpers, also used by InboxTest ---------------------------------------------------

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static MyFirebaseMessagingService service() {
        // Each call creates a new service instance, which is created but never bound.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Takes raw text rather than JSON so that malformed payloads can be sent too.
     */
    static void pushText(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        service().onMessageReceived(new RemoteMessage(data));
    }

    static void push(JSONObject message) {
        pushText(message.toString());
    }

    /** An answer as the backend pushes it, dated on the day that the last digit of its id gives. */
    static JSONObject answer(String type, String messageId, String questionId, String caseId, String status,
                             String text) throws Exception {
        // The fourth character of messageId is the day digit: "7101" gives day 1, at 10:00.
        // messageId needs at least four characters. from_me 0 marks the message as coming from the
        // factory.
        return new JSONObject().put("type", type).put("message_id", messageId).put("question_id", questionId)
                .put("case_id", caseId).put("case_status", status).put("message", text)
                .put("datetime", "2016-10-0" + messageId.charAt(3) + "T10:00:00+0700").put("from_me", 0);
    }

    /** The user's own question, grievance or reply, as stored once sent, at 08:00 on its id's day (as answer); returns its local id. */
    static long question(String type, String text, String messageId, long parent) throws Exception {
        // Uses the same day digit as answer() but at 08:00, so a question is two hours earlier
        // than an answer whose id shares its fourth character.
        JSONObject json = new JSONObject().put("type", type).put("qdate", "2016-10-0" + messageId.charAt(3) + "T08:00:00+0700")
                .put("message_id", messageId).put("question", text).put("from_me", 1).put("case_id", "")
                .put("parent_id", String.valueOf(parent)).put("status_sent", 1)
                .put("identity", "Share my identity").put("image_url", "").put("datetime_incident", "")
                .put("location_incident", "Line 3").put("is_emergency", 0);
        // Roots pass 0 and replies pass 1 to insertQuestion; the returned local id serves as a
        // later parent and as the thread's qID.
        return new DbUtil(context()).insertQuestion(json, parent == 0 ? 0 : 1);
    }

    static TextView inboxRow(InboxActivity inbox, int position) {
        // Builds the row through the adapter with no view to recycle and returns its title, whose
        // URL spans hold the row's link.
        return inbox.listView.getAdapter().getView(position, null, inbox.listView).findViewById(R.id.txtTitle);
    }

    /** Opens the row's link as Android would (InboxActivity) and builds the screen it starts. */
    static Activity follow(TextView row, Class<? extends Activity> expected) {
        // Only the first link of the row is followed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(row.getUrls()[0].getURL()));
        // InboxActivity receives the view intent and starts the matching screen; that router
        // activity is not used after this.
        InboxActivity router = Robolectric.buildActivity(InboxActivity.class, link).setup().get();
        Intent next = shadowOf(router).getNextStartedActivity();
        // Fails if the link leads to any screen other than the one expected.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<String> titles(Activity thread) {
        ListView list = thread.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The titles of the thread's Message items, in adapter order.
            titles.add(((Message) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static JSONObject event(int id, String title, String start) throws Exception {
        // Start and end are the same instant; status is 1.
        return new JSONObject().put("ID", id).put("title", title).put("location", "Hall")
                .put("startdate", start).put("enddate", start).put("status", 1);
    }

    private static JSONObject sent(String text) {
        try {
            // Returns the first backend entry whose "question" equals text, or null if none has
            // arrived yet.
            JSONArray questions = StandInBackend.state().getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                if (text.equals(questions.getJSONObject(i).optString("question"))) {
                    return questions.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // JSON errors are rethrown unchecked so that this can run inside an await lambda.
            throw new IllegalStateException(e);
        }
    }
}
