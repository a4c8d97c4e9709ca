/*
 * Robolectric tests for asking a question, the question log and the QuestionDetail and
 * GrievanceDetail threads: replies, send later, the survey on closed cases, and
 * ConnectivityService resending unsent messages. Before each test, register() stores a token and
 * the factory and phone settings. StandInBackend is started once for the class, and uploads are
 * checked with received() and find(), which poll it because Volley sends on background threads.
 * Rows are seeded with row() through DbUtil.insertQuestion and read back by raw SQL on the
 * messages table through idOf() and col(). Texts and case ids carry nanoTime so that entries left
 * by earlier tests in the backend or database do not match.
 */
package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Asking a question, its log, its thread (replies, send later, survey) and the resend. Thread cases
 * that GrievanceDetail shares run on both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once for the class; the backend's state builds up across all tests.
        StandInBackend.start();
    }

    @Before
    public void registered() {
        // Runs before every test so that each screen finds a token, a factory and a phone number.
        register();
    }

    @Test
    public void askFromHubStoresUploadsAndShowsInLog() throws Exception {
        Activity hub = Robolectric.setupActivity(AskQuestionManagementActivity.class);
        hub.findViewById(R.id.askBtn).performClick();
        // The hub's ask button must start the form; open() checks that and builds it.
        AskAQuestionActivity form = open(hub, AskAQuestionActivity.class);
        String text = unique("When is the next salary paid");
        ((EditText) form.findViewById(R.id.questionEditText)).setText(text);
        form.findViewById(R.id.submitBtn).performClick();
        // A successful submit starts LogQuestionActivity.
        open(form, LogQuestionActivity.class);

        JSONObject sent = received("question", text);
        assertEquals("question", sent.getString("type"));
        // The factory comes from register(), the identity is the spinner's default choice, and
        // "from" is the token that register() saved.
        assertEquals("FAC001", sent.getString("factory"));
        assertEquals("Share my identity", sent.getString("identity"));
        assertEquals("token-1", sent.getString("from"));
        // status_sent becomes 1 only after the backend replies, and message_ID then holds the
        // _question_id the backend assigned.
        assertTrue(StandInBackend.await(() -> "1".equals(col(idOf(text), "status_sent"))));
        assertEquals(sent.getString("_question_id"), col(idOf(text), "message_ID"));

        QuestionLog log = Robolectric.setupActivity(QuestionLog.class);
        // The new question is the log's first item.
        assertEquals(text, ((Question) list(log).getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void emptyQuestionShowsMessageEmptyAndStoresNothing() {
        AskAQuestionActivity form = Robolectric.setupActivity(AskAQuestionActivity.class);
        form.findViewById(R.id.submitBtn).performClick();
        assertEquals(form.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
        // The empty submit stores no question.
        assertEquals(0, new DbUtil(app()).getCountMessage("question", ""));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void identityChoiceIsStoredUploadedAndShownInTheThread() throws Exception {
        // Offline, nothing is uploaded, so both questions stay in getUnSentMessage in the order
        // they were asked.
        online(false);
        String shared = ask(0, unique("Shared")), kept = ask(1, unique("Kept"));
        // Spinner position 0 (share) is stored as show_identity 1 and position 1 (keep) as 0.
        assertEquals("1", col(idOf(shared), "show_identity"));
        assertEquals("0", col(idOf(kept), "show_identity"));
        JSONArray unsent = new DbUtil(app()).getUnSentMessage();
        assertEquals("Share my identity", unsent.getJSONObject(0).getString("identity"));
        assertEquals("Keep my identity anonymous", unsent.getJSONObject(1).getString("identity"));
        // The thread card shows the app's localized identity text, not the stored phrase.
        assertEquals(app().getString(R.string.share_identity), cardIdentity(shared));
        assertEquals(app().getString(R.string.keep_identity), cardIdentity(kept));
    }

    @Test
    public void pickedPictureIsStoredAndUploaded() throws Exception {
        // A real 30 by 40 PNG, so that the form has a file to load and scale.
        File picture = new File(app().getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the form queries Gallery, which returns this path for any picked URI.
        Gallery.path = picture.getPath();
        // Registers Gallery under the "media" authority, so the content URI below resolves to it.
        Robolectric.setupContentProvider(Gallery.class, "media");

        AskAQuestionActivity form = Robolectric.setupActivity(AskAQuestionActivity.class);
        form.findViewById(R.id.btn_take_picture).performClick();
        // The picture button starts ACTION_PICK for a result.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned content URI is turned into a file path through Gallery's cursor.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        String text = unique("Picture");
        ((EditText) form.findViewById(R.id.questionEditText)).setText(text);
        form.findViewById(R.id.submitBtn).performClick();

        // The stored row keeps the file path, not the picture data.
        assertEquals(picture.getPath(), col(idOf(text), "image_url"));
        byte[] sent = Base64.decode(received("question", text).getString("image"), Base64.DEFAULT);
        Bitmap upload = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // The upload is Base64 image data scaled up 20 times from the 30 by 40 source, keeping its
        // 3:4 shape: 30 × 20 = 600 and 40 × 20 = 800.
        assertEquals("600x800", upload.getWidth() + "x" + upload.getHeight());
    }

    @Test
    public void logPagesFiveRowsSearchRestartsAndRowOpensThread() {
        // Seven sent questions: "alpha 0" to "alpha 5" and "beta 6", with message ids "900" to
        // "906".
        for (int i = 0; i < 7; i++) {
            row("question", (i < 6 ? "alpha " : "beta ") + i, 1, 0, 0, 1, "90" + i);
        }
        QuestionLog log = Robolectric.setupActivity(QuestionLog.class);
        View more = log.findViewById(R.id.btn_load_more);
        // The first page shows 5 rows; load more adds the remaining 2 and then hides itself.
        assertEquals(5, list(log).getAdapter().getCount());
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(7, list(log).getAdapter().getCount());
        assertEquals(View.INVISIBLE, more.getVisibility());

        EditText search = log.findViewById(R.id.editTxt_search_question);
        // A search restarts paging: the 6 alpha matches show as 5 plus a load-more button, then 6
        // after it is pressed.
        search.setText("alpha");
        assertEquals(5, list(log).getAdapter().getCount());
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(6, list(log).getAdapter().getCount());
        search.setText("beta");
        // A single beta match fits on one page, so load more is hidden.
        assertEquals(1, list(log).getAdapter().getCount());
        assertEquals(View.INVISIBLE, more.getVisibility());

        ListView list = list(log);
        // After the beta search, row 0 is "beta 6", so the thread opens with message id "906".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        QuestionDetail thread = open(log, QuestionDetail.class);
        assertEquals("906", thread.getIntent().getStringExtra("question_id"));
        // qID is the local row id, looked up by the message text.
        assertEquals(String.valueOf(idOf("beta 6")), thread.getIntent().getStringExtra("qID"));
    }

    @Test
    public void replyOnlineIsShownStoredPostedAndGetsItsId() throws Exception {
        int caseId = uniqueCase();
        // The parent has this case id and message id "q" + caseId, both of which a reply must
        // carry over.
        long parent = row("question", unique("Parent"), 1, 0, caseId, 1, "q" + caseId);
        QuestionDetail thread = thread(QuestionDetail.class, parent);
        int shown = list(thread).getAdapter().getCount();
        thread.findViewById(R.id.sendBtn).performClick();
        // An empty message is refused with message_empty.
        assertEquals(thread.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());

        String text = unique("Reply");
        ((EditText) thread.findViewById(R.id.messageEditText)).setText(text);
        thread.findViewById(R.id.sendBtn).performClick();
        // The reply is added to the list at once, before its upload completes.
        assertEquals(shown + 1, list(thread).getAdapter().getCount());
        JSONObject sent = received("question", text);
        assertEquals(String.valueOf(caseId), sent.getString("case_id"));
        // The reply goes out with the parent's case id and the parent's local id.
        assertEquals(String.valueOf(parent), sent.getString("parent_id"));
        assertTrue(StandInBackend.await(() -> "1".equals(col(idOf(text), "status_sent"))));
        assertEquals(sent.getString("_question_id"), col(idOf(text), "message_ID"));
    }

    @Test
    public void closingAThreadReleasesItsConnectivityListener() {
        for (Class<? extends Activity> screen : Arrays.asList(QuestionDetail.class, GrievanceDetail.class)) {
            // Message id "5" with no case; the intent is built by hand, so the controller can be
            // destroyed later.
            long parent = row(typeOf(screen), unique("Parent"), 1, 0, 0, 1, "5");
            ActivityController<? extends Activity> thread = Robolectric.buildActivity(screen,
                    new Intent(app(), screen).putExtra("question_id", "5").putExtra("qID", String.valueOf(parent))).setup();
            // Counts CONNECTIVITY_ACTION receivers before the send.
            long before = connectivityReceivers();
            thread.get().findViewById(R.id.sendBtn).performClick();
            // Pressing send registers exactly one connectivity receiver, and destroy() must
            // unregister it so that the count returns to its earlier value.
            assertEquals(before + 1, connectivityReceivers());
            thread.destroy();
            assertEquals(before, connectivityReceivers());
        }
    }

    private static long connectivityReceivers() {
        // Counts the application's registered receivers whose filter includes CONNECTIVITY_ACTION.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
    }

    @Test
    public void sendLaterStoresReplyUnsentAndConnectivitySendsIt() throws Exception {
        int caseId = uniqueCase();
        long parent = row("question", unique("Parent"), 1, 0, caseId, 1, "q" + caseId);
        // Offline before the thread opens, so that send offers the send-later dialog.
        online(false);
        QuestionDetail thread = thread(QuestionDetail.class, parent);
        String text = unique("Later");
        ((EditText) thread.findViewById(R.id.messageEditText)).setText(text);
        thread.findViewById(R.id.sendBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that the dialog's action completes before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The reply is stored unsent, attached to the parent's local id.
        assertEquals("0", col(idOf(text), "status_sent"));
        assertEquals(String.valueOf(parent), col(idOf(text), "parent_id"));

        // The connectivity broadcast makes the registered receiver send the stored reply with the
        // parent's case id.
        connect();
        JSONObject sent = received("question", text);
        assertEquals(String.valueOf(caseId), sent.getString("case_id"));
        assertTrue(StandInBackend.await(() -> "1".equals(col(idOf(text), "status_sent"))));
        assertEquals(sent.getString("_question_id"), col(idOf(text), "message_ID"));
        // The parent's own message_ID is left as it was when the reply gets its id.
        assertEquals("q" + caseId, col(parent, "message_ID"));
    }

    @Test
    public void repliesAfterSendLaterAreSentUnmarkedAndEachGetsItsOwnId() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(QuestionDetail.class, GrievanceDetail.class)) {
            int caseId = uniqueCase();
            online(false);
            Activity thread = thread(screen, row(typeOf(screen), unique("Parent"), 1, 0, caseId, 1, "p" + caseId));
            // The first text is sent later while offline. Going online afterwards sends no
            // broadcast, so the next two texts are sent directly.
            String[] texts = {unique("Later"), unique("First"), unique("Second")};
            for (String text : texts) {
                ((EditText) thread.findViewById(R.id.messageEditText)).setText(text);
                thread.findViewById(R.id.sendBtn).performClick();
                // Comparing references works here because text is the very String object taken
                // from texts.
                if (text == texts[0]) {
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    online(true);
                }
            }
            for (String text : new String[]{texts[1], texts[2]}) {
                JSONObject sent = received("question", text);
                // Replies sent directly carry no status_sent field in the upload.
                assertFalse(sent.has("status_sent"));
                // Each direct reply is polled for until its own backend id is stored in its row.
                assertTrue(StandInBackend.await(() -> sent.optString("_question_id").equals(col(idOf(text), "message_ID"))));
            }
        }
    }

    @Test
    public void questionAskedOfflineIsSentWhenConnectivityReturns() throws Exception {
        online(false);
        String text = ask(0, unique("Offline"));
        // Gives any upload time to reach the backend, so that the absence checked below is
        // meaningful.
        Thread.sleep(300);
        assertEquals("0", col(idOf(text), "status_sent"));
        assertFalse(StandInBackend.state().toString().contains(text));

        // Connectivity returning sends the offline question and stores its backend id.
        connect();
        JSONObject sent = received("question", text);
        assertTrue(StandInBackend.await(() -> "1".equals(col(idOf(text), "status_sent"))));
        assertEquals(sent.getString("_question_id"), col(idOf(text), "message_ID"));
    }

    @Test
    public void resendSendsOnlyOwnUnsentMessagesAndRepliesOnceTheirCaseIsKnown() throws Exception {
        int caseId = uniqueCase();
        String sentQ = unique("Sent"), theirs = unique("Theirs"), grievance = unique("Grievance");
        String reply = unique("Reply"), waiting = unique("Waiting");
        // Already sent (status_sent 1): must not be resent.
        row("question", sentQ, 1, 0, 0, 1, "5");
        // From the factory (from_me 0): must not be resent.
        row("question", theirs, 0, 0, 0, 0, "6");
        long withCase = row("question", unique("With case"), 1, 0, caseId, 1, "c" + caseId);
        long noCase = row("question", unique("No case"), 1, 0, 0, 1, "n" + caseId);
        // An unsent reply whose parent has a case id.
        row("question", reply, 1, withCase, caseId, 0, "0");
        // An unsent reply whose parent has case id 0: it has to keep waiting.
        row("question", waiting, 1, noCase, 0, 0, "0");
        // An unsent root grievance.
        row("grievance", grievance, 1, 0, 0, 0, "");

        // Calls the receiver directly instead of sending a broadcast.
        new ConnectivityService().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The grievance upload is found by its "description" field, the reply by "question".
        JSONObject g = received("description", grievance), r = received("question", reply);
        // The grievance upload keeps the incident location that row() stored.
        assertEquals("Yard", g.getString("location_incident"));
        assertEquals(String.valueOf(caseId), r.getString("case_id"));
        assertTrue(StandInBackend.await(() -> "1".equals(col(idOf(reply), "status_sent"))
                && "1".equals(col(idOf(grievance), "status_sent"))));
        assertEquals(g.getString("_question_id"), col(idOf(grievance), "message_ID"));
        assertEquals(r.getString("_question_id"), col(idOf(reply), "message_ID"));
        // The parent's message_ID stays unchanged after its reply is sent.
        assertEquals("c" + caseId, col(withCase, "message_ID"));
        assertEquals("0", col(idOf(waiting), "status_sent"));
        String state = StandInBackend.state().toString();
        // None of the rows that must not be sent ever reached the backend.
        assertFalse(state.contains(sentQ) || state.contains(theirs) || state.contains(waiting));
    }

    @Test
    public void broadcastsLogsAndPushedAnswersShareTheirRequestQueues() {
        long[] dispatchers = new long[2];
        for (int i = 0; i < 2; i++) {
            new ConnectivityService().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            new HttpLogUtil(app(), "log", "sent");
            new MessageUtil(app());
            // Volley's NetworkDispatcher threads are counted after each round. Equal counts show
            // that the second round started no new request queue.
            dispatchers[i] = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        }
        assertEquals(dispatchers[0], dispatchers[1]);
    }

    @Test
    public void threadCardShowsAnUnparsedDateAndRowsRecycleIntoTheOtherKind() {
        for (Class<? extends Activity> screen : Arrays.asList(QuestionDetail.class, GrievanceDetail.class)) {
            String type = typeOf(screen);
            long parent = row(type, unique("Card"), 1, 0, 7, 1, "7");
            long reply = row(type, unique("Reply"), 0, parent, 7, 1, "8");
            // Both rows get a stored datetime with a colon in its offset.
            db().execSQL("UPDATE messages SET datetime = ? WHERE id IN (?, ?)", new Object[]{"2024-05-01T10:00:00+07:00", parent, reply});
            ListView list = list(thread(screen, parent));
            View row = list.getAdapter().getView(0, null, list);
            // The card shows the stored date string as it is.
            assertEquals("2024-05-01T10:00:00+07:00", ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
            // Row 0's view is recycled for position 1, which is a chat row and must show the chat
            // layout.
            assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.layoutChat).getVisibility());
            // The chat row's view is reused again for position 0, which must switch back to the
            // form layout.
            assertEquals(View.VISIBLE, list.getAdapter().getView(0, row, list).findViewById(R.id.layoutForm).getVisibility());
        }
    }

    @Test
    public void questionCardDropsAPictureWhoseFileIsGone() throws Exception {
        File picture = new File(app().getFilesDir(), "gone.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long parent = row("question", unique("Card"), 1, 0, 7, 1, "7");
        db().execSQL("UPDATE messages SET image_url = ? WHERE id = ?", new Object[]{picture.getPath(), parent});
        ListView list = list(thread(QuestionDetail.class, parent));
        View row = list.getAdapter().getView(0, null, list);
        // While the file exists, the card shows the picture.
        assertNotNull(((ImageView) row.findViewById(R.id.btn_take_picture)).getDrawable());
        picture.delete();
        // Rebinding the same view after the file is deleted must clear the old drawable.
        list.getAdapter().getView(0, row, list);
        assertNull(((ImageView) row.findViewById(R.id.btn_take_picture)).getDrawable());
    }

    @Test
    public void leavingAClosedCaseShowsTheSurveyAndSubmitRatesItAsShown() throws Exception {
        int caseId = uniqueCase();
        long parent = row("question", unique("Closed"), 1, 0, caseId, 1, "s" + caseId);
        // Status "9" closes the case, and the hidden send button below confirms it.
        new DbUtil(app()).updateCaseStatus(String.valueOf(caseId), "9");
        QuestionDetail thread = thread(QuestionDetail.class, parent);
        assertEquals(View.INVISIBLE, thread.findViewById(R.id.sendBtn).getVisibility());

        thread.onBackPressed();
        Dialog survey = ShadowDialog.getLatestDialog();
        // Untouched: the bar shows 2 of 0..4, the score 3 of 1..5.
        assertEquals(2, ((SeekBar) survey.findViewById(R.id.seekBar)).getProgress());
        // Submitting the untouched survey sends score 3.
        survey.findViewById(R.id.submitBtn).performClick();
        // The parent is marked rated only after the backend accepts the survey.
        assertTrue(StandInBackend.await(() -> "1".equals(col(parent, "is_rated"))));
        // After rating, the thread starts RespondAskSurvey.
        assertEquals(RespondAskSurvey.class.getName(), started(thread));
        // The survey is found in the backend's "surveys" list by case id.
        JSONObject rated = find("surveys", "case_id", String.valueOf(caseId));
        assertEquals("3", rated.getString("score"));
    }

    @Test
    public void surveyAnsweredWithAnotherStatusClosesTheProgressWithAnError() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(QuestionDetail.class, GrievanceDetail.class)) {
            int caseId = uniqueCase();
            long parent = row(typeOf(screen), unique("Closed"), 1, 0, caseId, 1, "s" + caseId);
            new DbUtil(app()).updateCaseStatus(String.valueOf(caseId), "9");
            Activity thread = thread(screen, parent);
            // A queue whose network answers every request with HTTP 200 and a body of
            // responseStatus 500; it is started so that its dispatchers run.
            RequestQueue refusing = new RequestQueue(new NoCache(),
                    request -> new NetworkResponse(200, "{\"responseStatus\":500}".getBytes(), new HashMap<>(), false));
            refusing.start();
            // Replaces the screen's queue, so that the survey request goes to the refusing
            // network.
            if (thread instanceof QuestionDetail) ((QuestionDetail) thread).queue = refusing; else ((GrievanceDetail) thread).queue = refusing;
            thread.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.submitBtn).performClick();
            // After submit, the latest dialog is the progress dialog.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(StandInBackend.await(() -> !progress.isShowing()));
            // A responseStatus other than success closes the progress dialog and shows
            // connection_error, even though HTTP returned 200.
            assertEquals(app().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void restingAtTheBottomOpensOneSurveyAndNoneOnceFinishing() {
        for (Class<? extends Activity> screen : Arrays.asList(QuestionDetail.class, GrievanceDetail.class)) {
            // Case 9 with status "9" makes this thread closed and unrated.
            long parent = row(typeOf(screen), unique("Closed"), 1, 0, 9, 1, "9");
            new DbUtil(app()).updateCaseStatus("9", "9");
            Activity thread = thread(screen, parent);
            ListView list = list(thread);
            // The listener the screen set on its list.
            AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
            int shown = ShadowDialog.getShownDialogs().size();
            // Two idle events in a row, then 5 seconds of looper time, open one survey dialog, not
            // two.
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            ShadowDialog.getLatestDialog().dismiss();
            // One more idle event followed by finish() before the wait opens no further survey.
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            thread.finish();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void surveyOnlyForClosedUnratedCases() throws Exception {
        int caseId = uniqueCase();
        long open = row("question", unique("Open"), 1, 0, caseId, 1, "o" + caseId);
        long rated = row("question", unique("Rated"), 1, 0, caseId + 1, 1, "r" + caseId);
        // Case caseId + 1 is closed and then marked rated; case caseId stays open.
        new DbUtil(app()).updateCaseStatus(String.valueOf(caseId + 1), "9");
        new DbUtil(app()).updateIsRated(String.valueOf(rated));
        for (long id : new long[]{open, rated}) {
            QuestionDetail thread = thread(QuestionDetail.class, id);
            // The message field is shown only for the open case.
            assertEquals(id == open ? View.VISIBLE : View.INVISIBLE, thread.findViewById(R.id.messageEditText).getVisibility());
            Dialog before = ShadowDialog.getLatestDialog();
            thread.onBackPressed();
            // Neither thread opens a survey on back; both go to QuestionLog instead.
            assertEquals(before, ShadowDialog.getLatestDialog());
            assertEquals(QuestionLog.class.getName(), started(thread));
        }
    }

    // ---- helpers, also used by GrievancesTest ----

    /** Answers the gallery's query for a picture's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test sets it before the provider is queried.
         */
        static String path;

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // One row holding path under the requested projection's columns, whatever the URI or
            // selection.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A registered user of factory FAC001, online. */
    static void register() {
        // "token-1" is the value uploads send as "from".
        new DbUtil(app()).saveToken("token-1", 1);
        // The keys are WPOConfig names, set through OnboardingTest.config.
        OnboardingTest.config(WPOConfig.FACTORY_ID.toString(), "FAC001");
        OnboardingTest.config(WPOConfig.PHONE_NUMBER.toString(), "+6281234567");
    }

    static android.database.sqlite.SQLiteDatabase db() {
        // Opens a new writable database for the raw SQL checks.
        return new DataBaseHelper(app()).getWritableDatabase();
    }

    static void online(boolean connected) {
        // A null active network is how offline is set; online is a connected Wi-Fi network.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Connectivity returns: the system's broadcast reaches the registered receivers. */
    static void connect() {
        online(true);
        // Sets online first, so that the receivers see a network when the broadcast arrives.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static String unique(String text) {
        // Adds a nanoTime suffix so that idOf() and received() match only this call's text.
        return text + " " + System.nanoTime();
    }

    static int uniqueCase() {
        // For a non-negative nanoTime, the remainder lies in 0..799999, so case ids fall between
        // 100000 and 899999.
        return 100000 + (int) (System.nanoTime() % 800000);
    }

    /** The message type that a thread screen shows. */
    private static String typeOf(Class<? extends Activity> screen) {
        // Any screen other than QuestionDetail maps to "grievance".
        return screen == QuestionDetail.class ? "question" : "grievance";
    }

    /** A stored message of this user (fromMe 1) or of the factory (0). */
    static long row(String type, String text, int fromMe, long parent, int caseId, int sent, String messageId) {
        try {
            // The minute digit of qdate is the text length modulo 10; for example, "alpha 0" has 7
            // characters and gets minute 7.
            JSONObject json = new JSONObject().put("type", type).put("qdate", "2024-05-01T10:0" + (text.length() % 10) + ":00+0000")
                    .put("message_id", messageId).put("question", text).put("from_me", fromMe)
                    .put("case_id", String.valueOf(caseId)).put("parent_id", String.valueOf(parent)).put("status_sent", sent)
                    .put("identity", "Share my identity").put("image_url", "")
                    .put("datetime_incident", "2024-04-30T08:00:00+0000").put("location_incident", "Yard").put("is_emergency", 0);
            // Passes 0 as the second argument even for replies, unlike PushTest.question().
            return new DbUtil(app()).insertQuestion(json, 0);
        } catch (Exception e) {
            // Checked JSON errors become unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static long idOf(String message) {
        try (Cursor c = db().rawQuery("SELECT id FROM messages WHERE message = ?", new String[]{message})) {
            // Returns the first row with this exact message text, or -1 if there is none.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    static String col(long id, String column) {
        // The column name is pasted into the SQL text, while the id is bound as a parameter;
        // returns null when no row has this id.
        try (Cursor c = db().rawQuery("SELECT " + column + " FROM messages WHERE id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** What the stand-in stored with this text under key, once it arrived. */
    static JSONObject received(String key, String text) throws Exception {
        // Both questions and grievances are looked for in the backend's "questions" list.
        return find("questions", key, text);
    }

    static JSONObject find(String list, String key, String value) throws Exception {
        // A one-element array lets the lambda hand back what it found.
        JSONObject[] found = new JSONObject[1];
        // Polls the backend until a match appears; on timeout, the failure message names the list
        // and the value.
        assertTrue(list + " lacks " + value, StandInBackend.await(() -> {
            try {
                JSONArray all = StandInBackend.state().getJSONArray(list);
                for (int i = 0; i < all.length(); i++) {
                    // The whole list is scanned, so the last matching entry wins.
                    if (value.equals(all.getJSONObject(i).optString(key))) {
                        found[0] = all.getJSONObject(i);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        }));
        return found[0];
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails unless the screen started is the one expected.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static <T extends Activity> T thread(Class<T> screen, long id) {
        // question_id is the row's stored message_ID and qID its local id, which are the extras
        // the thread screens are opened with in these tests.
        Intent intent = new Intent(app(), screen).putExtra("question_id", col(id, "message_ID")).putExtra("qID", String.valueOf(id));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static ListView list(Activity screen) {
        return screen.findViewById(R.id.list);
    }

    /** Asks through the form with identity choice 0 (share) or 1 (keep). */
    private static String ask(int identity, String text) {
        AskAQuestionActivity form = Robolectric.setupActivity(AskAQuestionActivity.class);
        ((EditText) form.findViewById(R.id.questionEditText)).setText(text);
        ((Spinner) form.findViewById(R.id.spinnerIdentity)).setSelection(identity);
        form.findViewById(R.id.submitBtn).performClick();
        // Returns the text so that the caller can look up the row with idOf().
        return text;
    }

    private static String cardIdentity(String question) {
        ListView list = list(thread(QuestionDetail.class, idOf(question)));
        // On the thread card, the identity is shown in a TextView that has the spinnerIdentity id.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.spinnerIdentity)).getText().toString();
    }
}
