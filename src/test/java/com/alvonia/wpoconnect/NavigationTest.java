/*
 * Checks two navigation rules across the app's screens with Robolectric. For each screen in a
 * fixed child-to-parent table, tapping the toolbar home item must be handled, and the Up intent
 * that AppCompat builds must name the expected parent. For five list and detail screens, one full
 * back-key press must start exactly one activity. The detail screens get their thread rows and
 * intents from the row and thread helpers in QuestionsTest, so this test relies on those helpers
 * and on the database they write.
 */
package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The toolbar's Up arrow leads to the parent that the manifest names. The host's navigateUpTo asks
 * a system service that isn't there, so the test reads the intent AppCompat hands it. The back key
 * leaves a screen once.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void upOnEachScreenOpensItsParent() {
        // LinkedHashMap keeps insertion order, so screens are set up and failures reported in the
        // order listed. Putting a screen twice would replace its earlier parent.
        Map<Class<? extends Activity>, Class<? extends Activity>> parents = new LinkedHashMap<>();
        parents.put(AskQuestionManagementActivity.class, Welcome.class);
        parents.put(CalendarActivity.class, Welcome.class);
        parents.put(InboxActivity.class, Welcome.class);
        parents.put(NewsActivity.class, Welcome.class);
        parents.put(ReportManagementActivity.class, Welcome.class);
        parents.put(FactoryFAQ.class, AskQuestionManagementActivity.class);
        parents.put(FAQAnswer.class, FactoryFAQ.class);
        parents.put(LogQuestionActivity.class, AskQuestionManagementActivity.class);
        parents.put(RespondAskSurvey.class, QuestionLog.class);
        parents.put(RespondGrievanceSurvey.class, GrievanceLog.class);
        parents.put(UpdatePassword.class, Settings.class);

        for (Map.Entry<Class<? extends Activity>, Class<? extends Activity>> screen : parents.entrySet()) {
            // setupActivity drives the screen to resumed. The cast is needed because
            // getSupportParentActivityIntent belongs to AppCompatActivity.
            AppCompatActivity activity = (AppCompatActivity) Robolectric.setupActivity(screen.getKey());
            // clickMenuItem returns whether the home item was handled, and the message names the
            // screen that failed.
            assertTrue(screen.getKey().getSimpleName(), shadowOf(activity).clickMenuItem(android.R.id.home));
            // Compares fully qualified names: for FAQAnswer, the intent's component must equal
            // FactoryFAQ.class.getName().
            assertEquals(screen.getValue().getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
        }
    }

    @Test
    public void backKeyLeavesOnce() {
        // Each row call stores one thread, a grievance and a question, and returns its id so the
        // detail screens can open that thread.
        long grievance = QuestionsTest.row("grievance", "Back", 1, 0, 0, 1, "1"), question = QuestionsTest.row("question", "Back", 1, 0, 0, 1, "2");
        Activity[] screens = {Robolectric.setupActivity(GrievanceLog.class), QuestionsTest.thread(GrievanceDetail.class, grievance),
                Robolectric.setupActivity(QuestionLog.class), QuestionsTest.thread(QuestionDetail.class, question),
                Robolectric.setupActivity(AskQuestionManagementActivity.class)};
        for (Activity screen : screens) {
            // Down and then up are sent as one real press would deliver them.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // The first poll must find a started activity, and the second must find none. A press
            // that started two screens fails here, and the message names the screen.
            assertNotNull(shadowOf(screen).getNextStartedActivity());
            assertNull(screen.getClass().getSimpleName(), shadowOf(screen).getNextStartedActivity());
        }
    }
}
