/*
 * Checks that a silent ACRA report reaches StandInBackend with the report host, the silent flag
 * and the crash's stack trace. The KeepWork shadow captures the job and work intent that ACRA
 * queues with JobScheduler. The test then builds the service the manifest names for that job and
 * calls JobIntentService.onHandleWork on it by reflection. The count of reports is taken before
 * the crash, so reports stored earlier do not affect the check.
 */
package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** MyApplication's crash reports (ACRA) reach the report address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrashReportTest.KeepWork.class)
public class CrashReportTest {

    /** The host's JobScheduler drops the work of a queued job and runs none: keep the last. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeepWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * These are static so the test can read what the shadow instance saw. Each enqueue
         * overwrites them with the latest job and work.
         */
        static JobInfo job;
        static Intent work;

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            KeepWork.job = job;
            KeepWork.work = item.getIntent();
            return super.enqueue(job, item);
        }
    }

    @Test
    public void silentReportReachesTheReportAddress() throws Exception {
        StandInBackend.start();
        // ACRA keeps the first application of this JVM's tests: bind it to this test's, as
        // MyApplication.attachBaseContext does at start.
        Field first = ACRA.class.getDeclaredField("mApplication");
        first.setAccessible(true);
        first.set(null, null);
        ACRA.init(RuntimeEnvironment.getApplication());
        // Counted before the crash, so the new report is read at index before, whatever earlier
        // tests stored.
        int before = StandInBackend.state().getJSONArray("acra").length();
        // System.nanoTime makes the message distinct, so the stack trace matched at the end
        // belongs to this crash.
        String crash = "crash " + System.nanoTime();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException(crash));
        // Polls until the shadow has captured the queued work; without this wait, KeepWork.job
        // below could still be null.
        assertTrue(StandInBackend.await(() -> KeepWork.work != null));

        // As Android would: the job's service as the manifest declares it handles the queued work.
        String name = RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(KeepWork.job.getService(), 0).name;
        // The service is built with the queued intent and created, as the system would do before
        // handing it work.
        Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), KeepWork.work).create().get();
        // onHandleWork is protected in JobIntentService, so it is looked up on that class, opened
        // with setAccessible, and then invoked on the subclass instance.
        Method handle = Class.forName("android.support.v4.app.JobIntentService").getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, KeepWork.work);

        JSONArray reports = StandInBackend.state().getJSONArray("acra");
        assertEquals(before + 1, reports.length());
        JSONObject report = reports.getJSONObject(before);
        assertEquals("reports.example", report.getString("_host"));
        assertEquals("true", report.getString("IS_SILENT"));
        assertTrue(report.getString("STACK_TRACE").contains("IllegalStateException: " + crash));
    }
}
