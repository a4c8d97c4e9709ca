package com.alvonia.wpoconnect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

/**
 * Grievance hub screen: one button opens ReportAGrievanceActivity to file a report, the other opens
 * GrievanceLog.
 */
public class ReportManagementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle saveBundleState){
        super.onCreate(saveBundleState);
        setContentView(R.layout.grievance_mgmt_layout);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setTitle(getApplicationContext().getResources().getString(R.string.grievance_management));

        ImageButton reportGrievanceBtn = (ImageButton) findViewById(R.id.reportGrievanceBtn);
        reportGrievanceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmergency();
            }
        });

        ImageButton myLogBtn = (ImageButton) findViewById(R.id.myLogBtn);
        myLogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGrievanceLog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_grievance_management, menu);
        // Items come from action_grievance_management.
        return super.onCreateOptionsMenu(menu);
    }

    public void openEmergency(){
        Intent intent = new Intent(this, ReportAGrievanceActivity.class);
        // With CLEAR_TOP, if ReportAGrievanceActivity is already in the task, the activities above it are
        // removed and that instance is reused rather than stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void openGrievanceLog(){
        Intent intent = new Intent(this, GrievanceLog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // do something when back button is clicked
        Intent intent = new Intent(this, Welcome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // do something when back button is clicked
            Intent intent = new Intent(this, Welcome.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
            // The back key does the same as onBackPressed, once: the key going up does not call
            // it as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
