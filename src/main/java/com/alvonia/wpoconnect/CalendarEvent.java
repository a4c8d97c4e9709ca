/*
 * Plain data holder for one calendar event; start_date and end_date stay as text, which
 * CalendarActivity and CalendarEventAdapter parse with their own pattern.
 */
package com.alvonia.wpoconnect;

public class CalendarEvent {

    public int ID;
    public String title;
    public String location;
    public String start_date;
    public String end_date;
    public int calendar_status;

    public CalendarEvent() {
    }

    public CalendarEvent(int ID, String title, String location, String start_date, String end_date, int calendar_status) {
        this.ID = ID;
        this.title = title;
        this.location = location;
        this.start_date = start_date;
        this.end_date = end_date;
        this.calendar_status = calendar_status;
    }

}
