/*
 * Turns the question form into a grievance form by setting its type, layout, title and next screen
 * in an instance initializer, then adds pickers for the incident's date and time and a location
 * field. Both pickers write into one Calendar and redraw the two labels from it. putIncident,
 * called from the base class's submit, adds the incident time, place and emergency flag to the
 * stored JSON.
 */
package com.alvonia.wpoconnect;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The question form for a grievance, with the incident's date, time and place. Welcome opens it
 * with is_emergency 1; without the extra the report is not an emergency. After submitting, the
 * grievance log opens.
 */
public class ReportAGrievanceActivity extends AskAQuestionActivity {
    /**
     * The incident's date and time; now until the user picks others.
     */
    Calendar incident = Calendar.getInstance();
    TextView txtDateIncident, txtTimeIncident;
    EditText editTxtLocationIncident;

    {
        // The instance initializer runs before onCreate, so the base class's
        // setContentView(layout) and its toolbar title already use the grievance values.
        type = "grievance";
        layout = R.layout.activity_report_grievance;
        title = R.string.report_grievance;
        next = GrievanceLog.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the base onCreate sets the layout whose views are looked up next.
        super.onCreate(savedInstanceState);

        txtDateIncident = (TextView) findViewById(R.id.txtDateIncident);
        txtTimeIncident = (TextView) findViewById(R.id.txtTimeIncident);
        editTxtLocationIncident = (EditText) findViewById(R.id.editTxtLocationIncident);
        // The labels start out showing the current date and time.
        showIncident();

        txtDateIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(ReportAGrievanceActivity.this, R.style.CustomDialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Only year, month and day change, so a time picked earlier is kept; the
                        // picker's month is 0-based, as Calendar expects, so no shift is needed.
                        incident.set(year, month, day);
                        showIncident();
                    }
                }, incident.get(Calendar.YEAR), incident.get(Calendar.MONTH), incident.get(Calendar.DAY_OF_MONTH));
                // An incident cannot lie in the future.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });

        txtTimeIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(ReportAGrievanceActivity.this, R.style.CustomDialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // The 24-hour picker (last argument true) matches the HH:mm label. Seconds
                        // and milliseconds stay as they were when the screen opened, and the
                        // seconds end up in datetime_incident.
                        incident.set(Calendar.HOUR_OF_DAY, hour);
                        incident.set(Calendar.MINUTE, minute);
                        showIncident();
                    }
                }, incident.get(Calendar.HOUR_OF_DAY), incident.get(Calendar.MINUTE), true).show();
            }
        });
    }

    private void showIncident() {
        // dd MMMM yyyy gives a two-digit day, the full month name in the default locale and a
        // four-digit year; HH:mm is on a 24-hour clock.
        txtDateIncident.setText(new SimpleDateFormat("dd MMMM yyyy").format(incident.getTime()));
        txtTimeIncident.setText(new SimpleDateFormat("HH:mm").format(incident.getTime()));
    }

    /**
     * Runs inside the base submit's try block, after the shared fields and before insertQuestion,
     * so these three keys are stored with the rest of the row.
     */
    @Override
    void putIncident(JSONObject json) throws JSONException {
        // The same format as qdate, which the grievance thread parses back.
        json.put("datetime_incident", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(incident.getTime()));
        // Sent as typed, even when empty; nothing requires a place.
        json.put("location_incident", editTxtLocationIncident.getText().toString());
        json.put("is_emergency", getIntent().getIntExtra("is_emergency", 0));
    }
}
