/*
 * Confirmation screen shown after a question is logged. It sets the toolbar title and up arrow and
 * inflates the ask-management menu, and its home button calls openWelcome to start the Welcome
 * screen.
 */
package com.alvonia.wpoconnect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

public class LogQuestionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle saveBundleState) {
        super.onCreate(saveBundleState);
        setContentView(R.layout.activity_respond_after_asking);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.questionLog_lbl));

        ImageButton homeBtn = (ImageButton) findViewById(R.id.homeBtn);

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWelcome();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_ask_management, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts Welcome with no flags and without finishing, so this screen stays in the back stack
     * beneath it.
     */
    public void openWelcome() {
        Intent intent = new Intent(this, Welcome.class);
        startActivity(intent);
    }
}
