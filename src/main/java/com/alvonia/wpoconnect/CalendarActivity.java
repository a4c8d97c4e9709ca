/*
 * Shows a month calendar whose event days are painted blue, above a list of the events that start
 * in the displayed month. Both views are filled from the rows DbUtil.getAllCalendarEvents returns,
 * and each place parses start_date with the same pattern. onCreate builds the Caldroid fragment
 * from saved state or from a month and year passed in the Intent, colours dates, fills the list,
 * attaches the fragment and then registers a listener. That listener recolours dates and refilters
 * the list on each month change. The fragment state is saved and restored under one shared key
 * across rotation.
 */
package com.alvonia.wpoconnect;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarActivity extends AppCompatActivity {

    private boolean undo = false;
    /**
     * Created anew in every onCreate, even after rotation, and filled from saved state there
     * rather than from arguments.
     */
    private CaldroidFragment caldroidFragment;
    DbUtil db_util;
    /**
     * Replaced by a new adapter on each call to setCustomResourceForEvents.
     */
    CalendarEventAdapter adapter;

    @Override
    protected void onCreate(Bundle saveBundleState) {
        super.onCreate(saveBundleState);
        // Must exist before the two setCustomResource calls below, since both read every event
        // through it.
        db_util = new DbUtil(getApplicationContext());

        setContentView(R.layout.calendar_layout);
        // Setup the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.calendar_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(getApplicationContext().getResources().getString(R.string.calender_label));
        ab.setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        // Setup caldroid fragment

        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        caldroidFragment = new CaldroidFragment();

        // Setup arguments

        final Bundle args = new Bundle();
        final Calendar cal = Calendar.getInstance();


        // If Activity is created after rotation
        if (saveBundleState != null) {

            // Saved state carries the month being shown, so the Intent extras and arguments are
            // skipped; the key must match the one used in onSaveInstanceState.
            caldroidFragment.restoreStatesFromKey(saveBundleState,
                    "CALDROID_SAVED_STATE");
        }
        // Activity is created from fresh
        else {
            // A missing extra reads as 0, and a 0 in either value sends control to the current
            // month below; e.g. month 5 with year 0 is ignored.
            int month_extra = intent.getIntExtra("MONTHOFEVENT", 0);
            int year_extra = intent.getIntExtra("YEAROFEVENT", 0);
              if(month_extra != 0 && year_extra != 0) {
                args.putInt(CaldroidFragment.MONTH, month_extra);
                args.putInt(CaldroidFragment.YEAR, year_extra);
              }
              else
              {
                  // Calendar.MONTH counts from 0, so adding 1 gives the 1-to-12 value used here
                  // and in the list filter; in March it yields 2 + 1 = 3.
                  args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
                  args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
              }
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
            args.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, false);
            caldroidFragment.setArguments(args);
        }

        // Dates are coloured on the fragment before it is attached, so the first drawn month
        // already shows event days.
        setCustomResourceForDates();

        // Fills the list for the month and year taken from cal, the device's current ones.
        setCustomResourceForEvents(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));

        // Attach to the activity
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container, so only this instance is shown.
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {


            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Runs whenever the displayed month changes; recolours dates and rebuilds the list
                // for the month and year passed in.
                setCustomResourceForDates();
                setCustomResourceForEvents(month, year);
                String text = "month: " + month + " year: " + year;
            }

            @Override
            public void onLongClickDate(Date date, View view) {
            }

            @Override
            public void onCaldroidViewCreated() {
                if (caldroidFragment.getLeftArrowButton() != null) {
                }
            }

        };

        // Setup Caldroid
        caldroidFragment.setCaldroidListener(listener);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_calendar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (caldroidFragment != null) {
            // Writes under the key onCreate restores from; the null check covers a save before the
            // fragment exists.
            caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
    }

    /**
     * Paints every stored event's start day blue with white text, whatever its month, so days in
     * months reached by swiping are already marked; all rows are read again on each call.
     */
    private void setCustomResourceForDates() {

        Calendar cal = Calendar.getInstance();
        //populate calendar events from the local database
        CalendarEvent[] calendarEvent = db_util.getAllCalendarEvents();

        Date newDate = null;
        // Expects text as yyyy-MM-dd, a literal T, the time and an RFC 822 offset such as +0200;
        // other text throws ParseException, which is only printed.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        for (CalendarEvent calEvent : calendarEvent) {
            try {
                newDate = format.parse(calEvent.start_date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (caldroidFragment != null) {
                ColorDrawable blue = new ColorDrawable(getResources().getColor(R.color.blue));
                ColorDrawable green = new ColorDrawable(Color.GREEN);
                caldroidFragment.setBackgroundDrawableForDate(blue, newDate);
                caldroidFragment.setTextColorForDate(R.color.white, newDate);
            }
        }

    }

    /**
     * Keeps the rows whose start month and year equal myMonth (1 to 12) and myYear, then installs
     * a fresh adapter holding them on the eventList view.
     */
    private void setCustomResourceForEvents(int myMonth, int myYear) {
        ListView listView = (ListView) findViewById(R.id.eventList);
        //get all calendar event
        int month = 1;
        int year = 1;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        CalendarEvent[] calendarEvent = db_util.getAllCalendarEvents();

        List<CalendarEvent> data = new ArrayList<CalendarEvent>();
        for (CalendarEvent calEvent : calendarEvent) {

            try {

                Date newDate = format.parse(calEvent.start_date);

                Calendar cal = Calendar.getInstance();
                cal.setTime(newDate);
                // Converts the 0-based Calendar month to the 1-to-12 form of myMonth; December
                // gives 11 + 1 = 12. The month is read in the device's time zone after the offset
                // is applied, so an event near a month boundary can fall in the neighbouring
                // month.
                month = 1 + cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (myMonth == month && myYear == year) {

                data.add(calEvent);
            }

        }

        // The adapter receives only the filtered rows, in the order getAllCalendarEvents returned
        // them.
        adapter = new CalendarEventAdapter(this, R.layout.event_list, data);

        listView.setAdapter(adapter);
    }


}
