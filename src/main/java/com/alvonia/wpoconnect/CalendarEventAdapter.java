/*
 * Turns each CalendarEvent into a list row showing its title and its start as month name plus day
 * of month. getView reuses recycled rows through a holder kept in the view's tag, so findViewById
 * runs only when a row is first inflated.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Date/Time and title adapter
 */
public class CalendarEventAdapter extends ArrayAdapter<CalendarEvent> {

    Context context;
    int layoutResourceId;
    List<CalendarEvent> data = null;

    /**
     * data must be the same list the base ArrayAdapter counts, since getView reads from it by
     * position.
     */
    public CalendarEventAdapter(Context context, int layoutResourceId, List<CalendarEvent> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CalendarEventHolder holder = null;

        if (row == null) {
            // The cast needs an Activity context, as CalendarActivity gives by passing this.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new CalendarEventHolder();
            holder.titleTV = (TextView) row.findViewById(R.id.titleTV);
            holder.startDateTV = (TextView) row.findViewById(R.id.startDateTV);

            row.setTag(holder);
        } else {
            holder = (CalendarEventHolder) row.getTag();
        }

        CalendarEvent calendarEvent = data.get(position);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        String newStartDate = "";

        // If start_date does not parse, the row shows the title with a blank date.
        try {
            Date newDate = format.parse(calendarEvent.start_date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(newDate);

            // E.g. Calendar.MONTH 2 and day 14 become getMonth(3) + " 14", the third month name of
            // the default locale.
            newStartDate = getMonth(1 + cal.get(Calendar.MONTH)) + " " + cal.get(Calendar.DATE);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.titleTV.setText(calendarEvent.title);
        holder.startDateTV.setText(newStartDate);


        return row;
    }

    public String getMonth(int month) {
        // month is 1-based, so 1 picks index 0, the first month name of the default locale.
        return new DateFormatSymbols().getMonths()[month-1];
    }

    static class CalendarEventHolder {
        TextView titleTV;
        TextView startDateTV;

    }
}
