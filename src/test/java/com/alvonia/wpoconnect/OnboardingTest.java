/*
 * Drives the first-run flow: SplashActivity's choice of first screen, phone entry on Main, the
 * factory code on Home, YourPrivacy, and AuthenticateOldNumber, all against StandInBackend. config
 * writes rows straight into the config table to shape routing. localNumber gives each registration
 * a phone number not used before in this JVM. Replies arrive asynchronously, so tests poll with
 * StandInBackend.await, find started screens with nextScreen (which skips intents without a
 * component), and read StandInBackend.state() for the verifications, registered and tokens it
 * recorded. Each test checks both the screen it lands on and what DbUtil stored.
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
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONArray;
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

import java.util.Arrays;
import java.util.Locale;

/** SplashActivity's routing, Main → Home → YourPrivacy → Welcome, and AuthenticateOldNumber. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Seeded from the clock and shared by localNumber and the unknown factory codes, so values
     * vary between runs as well as between calls. For example, millis ending in 123456 gives
     * 12345600.
     */
    private static long serial = System.currentTimeMillis() % 1000000 * 100;

    @BeforeClass
    public static void backend() throws Exception {
        StandInBackend.start();
    }

    /** An Indonesian network: the country pickers select +62. */
    @Before
    public void network() {
        // Set before every test so each Main, Home and AuthenticateOldNumber created afterwards
        // sees the same network country.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("id");
    }

    // ---- launch routing ----------------------------------------------------------------------

    @Test
    public void verifiedUserStartsAtWelcomeUploadingTokenAndFetchingDepartments() throws Exception {
        // Drops the local leading 0: "081200123456" becomes "+6281200123456".
        String phone = "+62" + localNumber().substring(1);
        config("PHONE_NUMBER", phone);
        config("FACTORY_ID", "FAC002");
        // With this phone, factory and verified flag in config, SplashActivity treats the user as
        // verified.
        config("VERIFIED_STATUS", "1");
        DbUtil dbUtil = new DbUtil(RuntimeEnvironment.getApplication());
        dbUtil.saveToken("token-" + phone, 2);

        // A verified user with no saved password goes to Welcome, and Splash also starts the
        // department fetch and the token upload.
        Activity splash = Robolectric.setupActivity(SplashActivity.class);

        assertEquals(Welcome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Departments arrive asynchronously, so the test waits for any to be stored. The stored
        // list starts with an empty entry.
        assertTrue(StandInBackend.await(() -> !dbUtil.getDepartment().isEmpty()));
        assertEquals(Arrays.asList("", "Stitching", "Assembly", "Packing"), dbUtil.getDepartment());
        // tokenOf stays null until StandInBackend records this phone's token, so await polls until
        // then.
        assertTrue(StandInBackend.await(() -> tokenOf(phone) != null));
        assertEquals("token-" + phone, tokenOf(phone).getString("registration_token"));

        // An answer without departments keeps the stored ones.
        config("FACTORY_ID", "FAC003");
        Robolectric.setupActivity(SplashActivity.class);
        // Nothing changes to wait on, so the test sleeps a fixed second and then drains the main
        // looper so that any reply handler has run before the check.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("", "Stitching", "Assembly", "Packing"), dbUtil.getDepartment());
    }

    @Test
    public void freshInstallSavesLanguageAndGoesToMainWhileAPasswordComesFirst() {
        DbUtil dbUtil = new DbUtil(RuntimeEnvironment.getApplication());
        // With an empty config, Splash opens Main and stores the device's default language.
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Locale.getDefault().getLanguage(), dbUtil.getLanguage());

        config("VERIFIED_STATUS", "1");
        // Once a password exists, a verified user is routed to BlankActivity instead of Welcome.
        dbUtil.savePassword("2468");
        splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(BlankActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- phone entry -------------------------------------------------------------------------

    @Test
    public void validNumberIsRegisteredWithCallingCodeAndOpensHome() throws Exception {
        String local = localNumber();
        String phone = "+62" + local.substring(1);
        Main main = Robolectric.setupActivity(Main.class);
        ((EditText) main.findViewById(R.id.editTxt_phoneNumber)).setText(local);
        main.findViewById(R.id.btn_next).performClick();

        // The registration reply is asynchronous, so the test polls for the started screen.
        assertEquals(Home.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertEquals(phone, new DbUtil(main).getPhoneNumber());
        // StandInBackend recorded the verification under the full +62 form.
        assertTrue(StandInBackend.state().getJSONObject("verifications").has(phone));

        // Granting storage starts Pushy; offline its registration fails and no token is stored.
        main.onRequestPermissionsResult(111, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Gives the registration time to fail. The token is then still the empty string.
        Thread.sleep(500);
        assertEquals("", new DbUtil(main).token());
    }

    @Test
    public void numberFormsAndInvalidNumbers() throws Exception {
        Main main = Robolectric.setupActivity(Main.class);
        EditText input = main.findViewById(R.id.editTxt_phoneNumber);
        // Both the empty and the five-digit input get the phonenumber_incorrect alert and open no
        // screen.
        for (String wrong : new String[]{"", "12345"}) {
            input.setText(wrong);
            main.findViewById(R.id.btn_next).performClick();
            assertEquals(main.getString(R.string.phonenumber_incorrect),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // nextScreen skips permission-request intents, so null means no real screen was
            // started.
            assertNull(nextScreen(main));
        }

        // A number already in +62 form is stored unchanged.
        String withPlus = "+62" + localNumber().substring(1);
        input.setText(withPlus);
        main.findViewById(R.id.btn_next).performClick();
        assertNotNull(awaitStarted(main));
        assertEquals(withPlus, new DbUtil(main).getPhoneNumber());

        // A number with neither 0 nor + is stored with +62 in front.
        String bare = localNumber().substring(1);
        input.setText(bare);
        main.findViewById(R.id.btn_next).performClick();
        assertNotNull(awaitStarted(main));
        assertEquals("+62" + bare, new DbUtil(main).getPhoneNumber());
    }

    @Test
    public void refusedVerificationShowsConnectionErrorAndStoresNothing() throws Exception {
        Main main = Robolectric.setupActivity(Main.class);
        ProgressDialog dialog = ProgressDialog.show(main, "", "loading", true);
        // An empty number is sent straight to LoginService, bypassing Main's checks, so that
        // StandInBackend refuses it.
        new LoginService(main.getApplicationContext(), main).getVerificationCode("", dialog);

        assertTrue(StandInBackend.await(() -> !dialog.isShowing()));
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The stored phone number is still a single space, so nothing was saved.
        assertEquals(" ", new DbUtil(main).getPhoneNumber());
    }

    // ---- factory code, privacy ---------------------------------------------------------------

    @Test
    public void knownFactoryCodeVerifiesAndOpensPrivacy() throws Exception {
        String phone = "+62" + localNumber().substring(1);
        config("PHONE_NUMBER", phone);
        Home home = register("FAC001");

        // Home opens YourPrivacy once the code is accepted and then finishes itself.
        assertEquals(YourPrivacy.class.getName(), awaitStarted(home).getComponent().getClassName());
        assertTrue(StandInBackend.await(home::isFinishing));
        // StandInBackend recorded the factory code under this phone.
        assertEquals("FAC001", StandInBackend.state().getJSONObject("registered").getJSONObject(phone).getString("factoryCode"));
        DbUtil dbUtil = new DbUtil(home);
        assertEquals("FAC001", dbUtil.getFactoryCode());
        // Six department entries were stored from the answer.
        assertEquals(6, dbUtil.getDepartment().size());
        // Emergency numbers are stored as a JSON array string. Entry 1 is named Ambulance, and its
        // phone array holds "119" at index 1.
        JSONArray emergency = new JSONArray(dbUtil.getEmergencyNumber());
        assertEquals("Ambulance", emergency.getJSONObject(1).getString("name"));
        assertEquals("119", emergency.getJSONObject(1).getJSONArray("phone").getString(1));
        // SplashActivity now counts the user as verified.
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(Welcome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyContinuesToWelcomeAndBackGoesToMain() {
        YourPrivacy privacy = Robolectric.setupActivity(YourPrivacy.class);
        privacy.findViewById(R.id.continueBtn).performClick();
        Intent welcome = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), welcome.getComponent().getClassName());
        // Welcome is opened with FLAG_ACTIVITY_CLEAR_TOP, and the privacy screen finishes.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(privacy.isFinishing());

        // loadMain is called directly with a null View.
        privacy.loadMain(null);
        assertEquals(Main.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void factoryCodeScreenRefusesEmptyAndUnknownCodesAndOffersOldNumber() throws Exception {
        config("PHONE_NUMBER", "+62" + localNumber().substring(1));
        Home home = Robolectric.setupActivity(Home.class);
        // An empty code gets the home_inputfactorycode alert and is never sent.
        home.findViewById(R.id.btn_next).performClick();
        assertEquals(home.getString(R.string.home_inputfactorycode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A fresh suffix from serial keeps this code unknown to StandInBackend.
        String unknown = "NOPE" + serial++;
        ((EditText) home.findViewById(R.id.editTxt_factory)).setText(unknown);
        home.findViewById(R.id.btn_next).performClick();
        // Waits until the latest toast carries StandInBackend's refusal for this code.
        assertTrue(StandInBackend.await(() -> ("unknown factory code: " + unknown).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
        // A refused code leaves Home open, starts nothing and stores no factory code.
        assertEquals("", new DbUtil(home).getFactoryCode());

        ((CheckBox) home.findViewById(R.id.checkBox_oldNumber)).setChecked(true);
        // With the old-number box checked, Next opens AuthenticateOldNumber without any backend
        // call, carrying the code as typed.
        home.findViewById(R.id.btn_next).performClick();
        Intent old = shadowOf(home).getNextStartedActivity();
        assertEquals(AuthenticateOldNumber.class.getName(), old.getComponent().getClassName());
        assertEquals(unknown, old.getStringExtra("factory_code"));

        home.findViewById(R.id.link_factory_code).performClick();
        // The factory code link opens a modal showing home_linkfactorycode.
        AlertDialog modal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.home_linkfactorycode), shadowOf(modal).getMessage());
    }

    // ---- old number --------------------------------------------------------------------------

    @Test
    public void registeredOldNumberVerifiesTheNewOne() throws Exception {
        String oldLocal = localNumber();
        config("PHONE_NUMBER", "+62" + oldLocal.substring(1));
        // First registers the old number with FAC002 and waits until YourPrivacy opens, so
        // StandInBackend knows it.
        assertNotNull(awaitStarted(register("FAC002")));

        String phone = "+62" + localNumber().substring(1);
        // The new number, which differs from the old one, becomes the current phone.
        config("PHONE_NUMBER", phone);
        // The old number is typed in local form.
        AuthenticateOldNumber screen = oldNumberScreen(oldLocal);

        assertEquals(YourPrivacy.class.getName(), awaitStarted(screen).getComponent().getClassName());
        assertTrue(StandInBackend.await(() -> "verified".equals(ShadowToast.getTextOfLatestToast())));
        JSONObject registered = StandInBackend.state().getJSONObject("registered").getJSONObject(phone);
        // The old number reaches StandInBackend in +62 form, recorded under the new phone.
        assertEquals("+62" + oldLocal.substring(1), registered.getString("oldNumber"));
        // The factory code is stored from the answer.
        assertEquals("FAC002", new DbUtil(screen).getFactoryCode());
    }

    @Test
    public void oldNumberScreenRefusesInvalidAndUnknownNumbersAndGoesBack() throws Exception {
        config("PHONE_NUMBER", "+62" + localNumber().substring(1));
        // "12" is refused locally with the phonenumber_incorrect alert.
        AuthenticateOldNumber screen = oldNumberScreen("12");
        assertEquals(screen.getString(R.string.phonenumber_incorrect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A fresh number that was never registered, so StandInBackend refuses it.
        String unknown = localNumber();
        ((EditText) screen.findViewById(R.id.edittxt_oldnumber)).setText(unknown);
        screen.findViewById(R.id.btn_next).performClick();
        assertTrue(StandInBackend.await(() ->
                ("unknown old number: +62" + unknown.substring(1)).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // After the refusal no screen opens and no factory code is stored.
        assertEquals("", new DbUtil(screen).getFactoryCode());

        screen.findViewById(R.id.btn_back).performClick();
        // Back opens Home.
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // An answer reaches a screen left open without a Next tap too, and no closed screen.
        Robolectric.buildActivity(AuthenticateOldNumber.class, screen.getIntent()).setup();
        Intent answer = new Intent("show-oldNumberScreen").putExtra("message", "done");
        int shown = ShadowToast.shownToastCount();
        // sendBroadcastSync delivers at once to the receivers registered at that moment. perAnswer
        // is however many toasts the still-registered screens show for one answer.
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(answer);
        int perAnswer = ShadowToast.shownToastCount() - shown;
        // A screen built and then destroyed must no longer receive: the second send must add
        // exactly perAnswer toasts again, so a receiver it left behind would push the count
        // higher.
        Robolectric.buildActivity(AuthenticateOldNumber.class, screen.getIntent()).setup().destroy();
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(answer);
        assertEquals(shown + 2 * perAnswer, ShadowToast.shownToastCount());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Home register(String factoryCode) {
        // Types the code and taps Next without waiting. Callers poll for the result.
        Home home = Robolectric.setupActivity(Home.class);
        ((EditText) home.findViewById(R.id.editTxt_factory)).setText(factoryCode);
        home.findViewById(R.id.btn_next).performClick();
        return home;
    }

    private static AuthenticateOldNumber oldNumberScreen(String oldNumber) {
        // Always carries FAC002, the code these tests registered the old number with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticateOldNumber.class)
                .putExtra("factory_code", "FAC002");
        AuthenticateOldNumber screen = Robolectric.buildActivity(AuthenticateOldNumber.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edittxt_oldnumber)).setText(oldNumber);
        // Taps Next at once. Callers read the alert or poll for the reply.
        screen.findViewById(R.id.btn_next).performClick();
        return screen;
    }

    /** An Indonesian mobile number in local form, unique in this JVM, e.g. "081200123456". */
    static synchronized String localNumber() {
        // Takes serial modulo 10^8, padded to eight digits after "0812": serial 12345600 gives
        // "081212345600". Being synchronized keeps concurrent callers from getting the same value.
        return "0812" + String.format("%08d", serial++ % 100000000);
    }

    static void config(String key, String value) {
        // Writes straight into the config table, so a test can set up routing without going
        // through the screens.
        new DataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("INSERT OR REPLACE INTO config VALUES(?, ?)", new Object[]{key, value});
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found, since a captured local
        // must be effectively final.
        Intent[] next = new Intent[1];
        // await's result is ignored: if nothing starts in time, next[0] stays null and is
        // returned.
        StandInBackend.await(() -> (next[0] = nextScreen(activity)) != null);
        return next[0];
    }

    /** The next screen the activity started, passing over permission requests. */
    static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Polls past intents that have no component, such as permission requests, until a real
        // screen or null comes up.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static JSONObject tokenOf(String phone) {
        try {
            // getJSONObject throws while StandInBackend has no tokens object yet, and
            // optJSONObject gives null for a phone it lacks. Either way null comes back, so await
            // keeps polling.
            return StandInBackend.state().getJSONObject("tokens").optJSONObject(phone);
        } catch (Exception e) {
            return null;
        }
    }
}
