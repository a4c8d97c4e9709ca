/*
 * Robolectric tests of the grievance flow that share helpers with QuestionsTest for registering
 * before each test, opening the next started activity, reading stored row columns and finding what
 * StandInBackend received. The report test fills the form from the hub, including the date and
 * time pickers, submits it, and checks the uploaded fields, the row marked as sent with the
 * server's id, and that the log's item opens GrievanceDetail. Other tests cover the emergency
 * extra while offline, a reply posted in a thread, and the survey on a closed case leading to
 * RespondGrievanceSurvey and its three exits.
 */
package com.alvonia.wpoconnect;

import static com.alvonia.wpoconnect.QuestionsTest.app;
import static com.alvonia.wpoconnect.QuestionsTest.col;
import static com.alvonia.wpoconnect.QuestionsTest.idOf;
import static com.alvonia.wpoconnect.QuestionsTest.list;
import static com.alvonia.wpoconnect.QuestionsTest.open;
import static com.alvonia.wpoconnect.QuestionsTest.received;
import static com.alvonia.wpoconnect.QuestionsTest.row;
import static com.alvonia.wpoconnect.QuestionsTest.started;
import static com.alvonia.wpoconnect.QuestionsTest.thread;
import static com.alvonia.wpoconnect.QuestionsTest.unique;
import static com.alvonia.wpoconnect.QuestionsTest.uniqueCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reporting a grievance, its log, its thread and its survey. */
@RunWith(RobolectricTestRunner.class)
public class GrievancesTest {

    @BeforeClass
    public static void backend() throws Exception {
        StandInBackend.start();
    }

    @Before
    public void registered() {
        QuestionsTest.register();
    }

    @Test
    public void reportFromHubUploadsTheIncidentAndShowsInLog() throws Exception {
        Activity hub = Robolectric.setupActivity(ReportManagementActivity.class);
        hub.findViewById(R.id.reportGrievanceBtn).performClick();
        ReportAGrievanceActivity form = open(hub, ReportAGrievanceActivity.class);
        String text = unique("The exit door is locked");
        ((EditText) form.findViewById(R.id.questionEditText)).setText(text);
        form.findViewById(R.id.txtDateIncident).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 2, 5);
        // The positive button applies the picked value to the form, and press also runs the
        // main-thread work the click posts.
        press(AlertDialog.BUTTON_POSITIVE);
        form.findViewById(R.id.txtTimeIncident).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(14, 30);
        press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) form.findViewById(R.id.editTxtLocationIncident)).setText("Cutting hall");
        form.findViewById(R.id.submitBtn).performClick();
        GrievanceLog log = open(form, GrievanceLog.class);

        JSONObject sent = received("description", text);
        assertEquals("grievance", sent.getString("type"));
        // Only the date, hour and minute are compared; whatever follows 14:30 in the string is not
        // checked.
        assertTrue(sent.getString("datetime_incident").startsWith("2024-03-05T14:30"));
        assertEquals("Cutting hall", sent.getString("location_incident"));
        // Opened from the hub without the is_emergency extra, the report is sent with 0.
        assertEquals(0, sent.getInt("is_emergency"));
        // status_sent becomes "1" only after the upload's response is stored, so the test polls
        // for it.
        assertTrue(StandInBackend.await(() -> "1".equals(col(idOf(text), "status_sent"))));
        assertEquals(sent.getString("_question_id"), col(idOf(text), "message_ID"));
        assertEquals(text, ((Question) list(log).getAdapter().getItem(0)).getTitle());
        ListView list = list(log);
        // Taps the top row with the adapter's first view; the started GrievanceDetail receives
        // that row's local id as the qID string extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(String.valueOf(idOf(text)), open(log, GrievanceDetail.class).getIntent().getStringExtra("qID"));
    }

    @Test
    public void emergencyExtraMarksTheReport() throws Exception {
        // With the network off, the report stays unsent, so its emergency flag is also read back
        // from getUnSentMessage.
        QuestionsTest.online(false);
        Intent intent = new Intent(app(), ReportAGrievanceActivity.class).putExtra("is_emergency", 1);
        ReportAGrievanceActivity form = Robolectric.buildActivity(ReportAGrievanceActivity.class, intent).setup().get();
        String text = unique("Fire");
        ((EditText) form.findViewById(R.id.questionEditText)).setText(text);
        form.findViewById(R.id.submitBtn).performClick();
        assertEquals("1", col(idOf(text), "is_emergency"));
        assertEquals(1, new DbUtil(app()).getUnSentMessage().getJSONObject(0).getInt("is_emergency"));
    }

    @Test
    public void replyOnlineIsPostedAndGetsItsId() throws Exception {
        int caseId = uniqueCase();
        long parent = row("grievance", unique("Parent"), 1, 0, caseId, 1, "g" + caseId);
        GrievanceDetail thread = thread(GrievanceDetail.class, parent);
        String text = unique("Still locked");
        ((EditText) thread.findViewById(R.id.messageEditText)).setText(text);
        thread.findViewById(R.id.sendBtn).performClick();
        JSONObject sent = received("question", text);
        assertEquals("grievance", sent.getString("type"));
        assertEquals(String.valueOf(caseId), sent.getString("case_id"));
        assertTrue(StandInBackend.await(() -> "1".equals(col(idOf(text), "status_sent"))));
        assertEquals(sent.getString("_question_id"), col(idOf(text), "message_ID"));
    }

    @Test
    public void surveyOnAClosedCaseOpensRespondGrievanceSurvey() throws Exception {
        int caseId = uniqueCase();
        long parent = row("grievance", unique("Closed"), 1, 0, caseId, 1, "c" + caseId);
        // Status "9" on the case makes back show the survey dialog instead of leaving the thread
        // at once.
        new DbUtil(app()).updateCaseStatus(String.valueOf(caseId), "9");
        GrievanceDetail thread = thread(GrievanceDetail.class, parent);
        thread.onBackPressed();
        Dialog survey = ShadowDialog.getLatestDialog();
        ((SeekBar) survey.findViewById(R.id.seekBar)).setProgress(4);
        survey.findViewById(R.id.submitBtn).performClick();
        // The parent row's is_rated turns "1" once the survey is sent; the test waits for it
        // before looking the survey up on the backend.
        assertTrue(StandInBackend.await(() -> "1".equals(col(parent, "is_rated"))));
        assertEquals("5", QuestionsTest.find("surveys", "case_id", String.valueOf(caseId)).getString("score"));

        RespondGrievanceSurvey done = open(thread, RespondGrievanceSurvey.class);
        done.findViewById(R.id.homeBtn).performClick();
        assertEquals(Welcome.class.getName(), started(done));
        done.findViewById(R.id.reportBtn).performClick();
        assertEquals(ReportAGrievanceActivity.class.getName(), started(done));
        done.onBackPressed();
        assertEquals(GrievanceLog.class.getName(), started(done));
    }

    /**
     * Clicks a button of the latest dialog, then runs pending main-looper work so that what the
     * click posts is done before the next step.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
