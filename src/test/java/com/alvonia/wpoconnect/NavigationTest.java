package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/** The toolbar's Up arrow leads to the parent that the manifest names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigationTest.UpShadow.class)
public class NavigationTest {

    /** The host's Activity.navigateUpTo asks a system service that isn't there: keep its intent. */
    @Implements(Activity.class)
    public static class UpShadow extends ShadowActivity {
        static Intent up;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            up = intent;
            return true;
        }
    }

    @Test
    public void upOnEachScreenOpensItsParent() {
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
            UpShadow.up = null;
            Activity activity = Robolectric.setupActivity(screen.getKey());
            assertTrue(screen.getKey().getSimpleName(), shadowOf(activity).clickMenuItem(android.R.id.home));
            assertEquals(screen.getValue().getName(), UpShadow.up.getComponent().getClassName());
        }
    }
}
