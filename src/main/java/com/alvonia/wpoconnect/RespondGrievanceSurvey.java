/*
 * Builds a screen with a white-titled toolbar, an enabled up arrow and the grievance log label as
 * its title, and wires two image buttons that start the welcome screen and the grievance report
 * form. Back is overridden: the screen finishes and starts the grievance log with CLEAR_TOP, so
 * the screens stacked above an earlier log in the task are removed rather than a new log being
 * stacked on top.
 */
package com.alvonia.wpoconnect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

/**
 * Shown after a grievance survey is submitted. It offers going home or reporting another
 * grievance; back returns to the grievance log.
 */
public class RespondGrievanceSurvey extends AppCompatActivity {
    ImageButton homeBtn, reportBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_after_survey_grievance);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        // The toolbar must be installed as the support action bar before getSupportActionBar can
        // return it; the calls on ab below depend on that order.
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.grievanceLog_lbl));

        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Welcome.class);
                startActivity(intent);
            }
        });

        reportBtn = (ImageButton) findViewById(R.id.reportBtn);
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ReportAGrievanceActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, GrievanceLog.class);
        // CLEAR_TOP clears the activities above an existing GrievanceLog in the task instead of
        // adding another copy of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }
}
