/*
 * Checks under Robolectric that Welcome's settings button starts Settings, and that a language
 * picked in Settings is stored through DbUtil. The test then checks that the choice becomes the
 * default locale when SplashActivity next runs, labels Welcome's screen, is used for FactoryFAQ's
 * questions and is shown again as the checked radio button. The class setup starts the backend
 * process before any test runs. The default locale is restored after each test because
 * SplashActivity changes it for the whole JVM.
 */
package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

/** Welcome's settings button and the language choice, shown from the next start and sent by FactoryFAQ. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Captured when JUnit creates the instance, which happens before each test, so restoreLocale
     * undoes only that test's change.
     */
    private final Locale before = Locale.getDefault();

    @BeforeClass
    public static void backend() throws Exception {
        StandInBackend.start();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void welcomeSettingsButtonOpensSettings() {
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        welcome.findViewById(R.id.settingBtn).performClick();
        // getNextStartedActivity returns the recorded intent, not a running activity, so only its
        // target class can be compared.
        assertEquals(Settings.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenLanguageIsStoredShownByWelcomeAtNextStartAndAskedByFaq() throws Exception {
        DbUtil db = new DbUtil(RuntimeEnvironment.getApplication());
        db.insertLanguage("en");
        OnboardingTest.config(WPOConfig.FACTORY_ID.toString(), "FAC001");

        Settings settings = Robolectric.setupActivity(Settings.class);
        RadioGroup languages = settings.findViewById(R.id.languageGroup);
        assertEquals(R.id.lang_en, languages.getCheckedRadioButtonId());
        // Clicking the radio button alone must store the choice, because it is read back at once
        // with no save step.
        settings.findViewById(R.id.lang_in).performClick();
        assertEquals("in", db.getCurrentLanguage());

        // With verified status set, the intent SplashActivity starts next is the one Welcome is
        // built from below.
        OnboardingTest.config("VERIFIED_STATUS", "1");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(new Locale("in"), Locale.getDefault());
        assertEquals(new Locale("in"), splash.getResources().getConfiguration().locale);
        // Welcome is built from the exact intent SplashActivity started, so any extras it carries
        // reach Welcome.
        Welcome welcome = Robolectric.buildActivity(Welcome.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // texts walks the view tree depth-first, so this also fixes the order in which the labels
        // appear.
        assertEquals(List.of("WPO Connect", "Kotak Masuk", "Berita Perusahaan", "Ajukan Pertanyaan", "Kalender", "Keluhan",
                "Darurat", "Pengaturan"), StartTest.texts(welcome.getWindow().getDecorView()));

        FactoryFAQ faq = Robolectric.buildActivity(FactoryFAQ.class, new Intent()).setup().get();
        // FactoryFAQ fills its list from a network answer delivered on the main looper, so await
        // idles that looper until the list is non-empty or 15 s pass.
        assertTrue(StandInBackend.await(() -> !faq.factories.isEmpty()));
        assertEquals("Kapan gaji dibayarkan?", faq.factories.get(0).getQuestion());
        // A freshly created Settings must read the stored language again to check lang_in.
        assertEquals(R.id.lang_in, Robolectric.setupActivity(Settings.class).<RadioGroup>findViewById(R.id.languageGroup).getCheckedRadioButtonId());
    }
}
