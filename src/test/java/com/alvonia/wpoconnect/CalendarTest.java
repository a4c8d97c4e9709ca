/*
 * Robolectric tests of CalendarActivity that seed the calendar table through
 * DbUtil.insertIntoCalendar, start the activity, and inspect the Caldroid grid and the event list.
 * The helpers build local dates, pack events into the JSON shape insertIntoCalendar reads, run
 * pending main-thread work before collecting list titles, and check whether a date has a
 * background in the grid. The first test works on the current month and the month after it. The
 * second opens a given month and year through intent extras.
 */
package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** CalendarActivity: marked days, the list of the month on screen, and the month extras. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /** A local date at 10:00 of the given month (1-12) of the current or given year. */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the seconds and milliseconds left by getInstance, so two calls with the
        // same arguments give equal dates.
        cal.clear();
        // Calendar months are 0-based, hence month - 1: day(2016, 10, 3) is 3 October 2016 at
        // 10:00 local time.
        cal.set(year, month - 1, dayOfMonth, 10, 0);
        return cal.getTime();
    }

    /** Stores events through DbUtil.insertIntoCalendar: {title, date, status} triples. */
    private static void events(Object... rows) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        JSONArray calendars = new JSONArray();
        // Each event takes three varargs, so i steps by 3 and the IDs become i + 1: three events
        // get IDs 1, 4 and 7.
        for (int i = 0; i < rows.length; i += 3) {
            String start = format.format((Date) rows[i + 1]);
            calendars.put(new JSONObject().put("ID", i + 1).put("title", rows[i]).put("location", "Hall")
                    .put("startdate", start).put("enddate", start).put("status", rows[i + 2]));
        }
        new DbUtil(RuntimeEnvironment.getApplication()).insertIntoCalendar(new JSONObject().put("calendars", calendars));
    }

    private static List<String> listed(CalendarActivity activity) {
        // Runs pending main-thread work, such as list updates posted after a month change, before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.eventList);
        // ListView creates child views only at layout; populateItems makes Robolectric create them
        // so getChildCount counts the rows.
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleTV)).getText().toString());
        }
        return titles;
    }

    private static CaldroidFragment grid(CalendarActivity activity) {
        return (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar1);
    }

    private static boolean marked(CalendarActivity activity, Date date) {
        return grid(activity).getBackgroundForDateTimeMap().containsKey(CalendarHelper.convertDateToDateTime(date));
    }

    @Test
    public void marksStoredEventsAndListsTheMonthOnScreenFollowingAMonthChange() throws Exception {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        Date thisMonth = day(year, month, 10), cancelled = day(year, month, 12);
        Date nextMonth = day(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1, 5);
        events("Safety training", thisMonth, 1, "Cancelled meeting", cancelled, 9, "Family day", nextMonth, 1);

        CalendarActivity activity = Robolectric.setupActivity(CalendarActivity.class);
        assertTrue(marked(activity, thisMonth));
        assertTrue(marked(activity, nextMonth));
        // The event stored with status 9 gets no background, while the status-1 events in this
        // month and the next both do. Marking therefore spans months, but the list shows only the
        // month on screen.
        assertFalse(marked(activity, cancelled));
        assertEquals(List.of("Safety training"), listed(activity));

        // The right arrow moves the grid one month forward, after which the list shows only the
        // next month's event.
        grid(activity).getRightArrowButton().performClick();
        assertEquals(List.of("Family day"), listed(activity));
    }

    @Test
    public void monthExtrasOpenThatMonthAndListOnlyItsEventsOfThatYear() throws Exception {
        // Two events fall in October 2016. The October 2017 event and the November 2016 event
        // share only the month or only the year, and both must stay out of the list.
        events("Union meeting", day(2016, 10, 3), 0, "Sports day", day(2016, 10, 28), 2,
                "Union meeting next year", day(2017, 10, 3), 0, "November party", day(2016, 11, 1), 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)
                .putExtra("MONTHOFEVENT", 10).putExtra("YEAROFEVENT", 2016);

        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        assertEquals(10, grid(activity).getMonth());
        assertEquals(2016, grid(activity).getYear());
        assertEquals(List.of("Union meeting", "Sports day"), listed(activity));
    }
}
