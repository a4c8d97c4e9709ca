/*
 * Robolectric tests of FactoryFAQ loading its FAQ data from StandInBackend, which is started once
 * for the class. Before each test the FACTORY_ID config row is set to FAC001. The helper loaded
 * starts the activity and waits for the list's adapter, and rows reads the visible question texts
 * after forcing the ListView to create its children. The tests cover the choice of stored
 * language, search filtering, leaving out items with no answer, opening FAQAnswer, and the links
 * to AskAQuestionActivity and back to AskQuestionManagementActivity.
 */
package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** FactoryFAQ against the stand-in's FAQ data, its search, FAQAnswer and the links out. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    @BeforeClass
    public static void backend() throws Exception {
        StandInBackend.start();
    }

    /** The stored factory code: the FACTORY_ID row that registration writes. */
    @Before
    public void factory() {
        OnboardingTest.config(WPOConfig.FACTORY_ID.toString(), "FAC001");
    }

    private static FactoryFAQ loaded() throws Exception {
        FactoryFAQ faq = Robolectric.setupActivity(FactoryFAQ.class);
        ListView list = faq.findViewById(R.id.listFactoryFaq);
        // The adapter is set only once the FAQ response has been handled, so await polls for it
        // instead of checking it once.
        assertTrue(StandInBackend.await(() -> list.getAdapter() != null));
        return faq;
    }

    private static List<String> rows(FactoryFAQ faq) {
        ListView list = faq.findViewById(R.id.listFactoryFaq);
        // Rows exist only after layout; populateItems lays out the list so that each visible row
        // can be read.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.ques)).getText().toString());
        }
        return rows;
    }

    @Test
    public void loadsTheFactoryFaqInTheStoredLanguageAndFiltersIt() throws Exception {
        new DbUtil(RuntimeEnvironment.getApplication()).insertLanguage("en");
        FactoryFAQ faq = loaded();
        // Questions are shown cut to twenty characters plus "...": "When is the salary p" is
        // exactly 20 characters.
        assertEquals(List.of("When is the salary p...", "How many days of ann...", "Where do I report a ..."), rows(faq));

        ((EditText) faq.findViewById(R.id.editTxt_factoryFaq)).setText("LEAVE");
        // "LEAVE" in capitals still leaves the annual leave question, although the shown text is
        // cut before "leave". So the filter ignores case and searches beyond what the row
        // displays.
        assertEquals(List.of("How many days of ann..."), rows(faq));
    }

    @Test
    public void itemWithoutAnAnswerIsLeftOutAndADateInAnotherFormShowsAsItCame() throws Exception {
        // Overrides the row set in @Before, so this test reads FAC002's data, which holds the item
        // without an answer and the differently formatted date.
        OnboardingTest.config(WPOConfig.FACTORY_ID.toString(), "FAC002");
        FactoryFAQ faq = loaded();
        assertEquals(List.of("Is overtime voluntar...", "Is there a clinic?"), rows(faq));
        ListView list = faq.findViewById(R.id.listFactoryFaq);
        // The second row's date field shows the string exactly as received rather than
        // reformatted.
        assertEquals("2016-10-03 09:00", ((TextView) list.getChildAt(1).findViewById(R.id.tanggal)).getText().toString());
    }

    @Test
    public void tapOpensFaqAnswerWithTheWholeQuestionAndAnswer() throws Exception {
        FactoryFAQ faq = loaded();
        ListView list = faq.findViewById(R.id.listFactoryFaq);
        shadowOf(list).populateItems();
        // The third row shows its question cut, yet the opened FAQAnswer must receive the whole
        // question and answer.
        list.getChildAt(2).performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FAQAnswer.class.getName(), opened.getComponent().getClassName());
        FAQAnswer answer = Robolectric.buildActivity(FAQAnswer.class, opened).setup().get();
        assertEquals("Where do I report a broken machine?", ((TextView) answer.findViewById(R.id.textViewQ)).getText().toString());
        assertEquals("Tell your line supervisor, or report it in the app under Report a Grievance.",
                ((TextView) answer.findViewById(R.id.textViewA)).getText().toString());
    }

    @Test
    public void storedIndonesianWinsAndAnUnsupportedLanguageFallsBackToEnglish() throws Exception {
        new DbUtil(RuntimeEnvironment.getApplication()).insertLanguage("in");
        // A stored "in" selects the Indonesian FAQ text.
        assertEquals("Kapan gaji dibayarka...", rows(loaded()).get(0));

        // SplashActivity stores the device language at the first start.
        new DbUtil(RuntimeEnvironment.getApplication()).insertLanguage("fr");
        // A stored "fr" has no FAQ text of its own, so the English text is shown.
        assertEquals("When is the salary p...", rows(loaded()).get(0));

        new DbUtil(RuntimeEnvironment.getApplication()).insertLanguage("");
        Locale device = Locale.getDefault();
        // With an empty stored language, a French device locale is not used either, and English is
        // shown. The finally block restores the device locale so later tests keep theirs.
        Locale.setDefault(Locale.FRENCH);
        try {
            assertEquals("When is the salary p...", rows(loaded()).get(0));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void askLinkOpensAskAQuestionAndBackLeadsToTheManagementScreen() throws Exception {
        FactoryFAQ faq = loaded();
        faq.findViewById(R.id.txtFAQ).performClick();
        assertEquals(AskAQuestionActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        faq.onBackPressed();
        Intent back = shadowOf(faq).getNextStartedActivity();
        assertEquals(AskQuestionManagementActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(faq.isFinishing());
    }
}
