/*
 * Boots the app from SplashActivity under Robolectric and follows each activity that a screen
 * starts, printing the visible texts of every screen. It stops when a screen starts nothing, and a
 * fresh install must stop at Main with its phone field visible. Each next screen is built from the
 * intent its predecessor started, with the class resolved from that intent's component name. texts
 * is also used by other tests as a depth-first dump of visible text.
 */
package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would, from SplashActivity, and prints each screen it opens: the
 * README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void backend() throws Exception {
        StandInBackend.start();
    }

    @Test
    public void freshInstallOpensMainWithItsPhoneField() {
        Activity screen = Robolectric.setupActivity(SplashActivity.class);
        List<String> opened = new ArrayList<>();
        while (true) {
            opened.add(screen.getClass().getSimpleName());
            System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
            // Robolectric removes the intent it returns, so each started screen is followed once,
            // and null means the current screen started nothing.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        // The list keeps the order of opening, so any extra screen in between also fails this
        // check.
        assertEquals(List.of("SplashActivity", "Main"), opened);
        View phone = screen.findViewById(R.id.editTxt_phoneNumber);
        assertNotNull(phone);
        assertEquals(View.VISIBLE, phone.getVisibility());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The unchecked cast assumes the component names an Activity subclass.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with all its children, so hidden branches
        // contribute nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty TextView, which includes an EditText, contributes its hint instead, and
            // empty text with no hint adds nothing.
            CharSequence shown = text.length() > 0 ? text : ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited by index and each child's texts are appended before the next
            // sibling's, so a parent's own text comes first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
