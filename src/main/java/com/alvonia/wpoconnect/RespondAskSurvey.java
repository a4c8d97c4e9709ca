/*
 * Shows the screen after a question is sent. It has buttons to go home to Welcome or to ask
 * another question in AskAQuestionActivity, and a tappable FAQ link. Back and the back key finish
 * this screen and open QuestionLog.
 */
package com.alvonia.wpoconnect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class RespondAskSurvey extends AppCompatActivity {
    ImageButton homeBtn, myAskBtn;
    TextView faqBtn;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_after_survey_question);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Uses the same title string as QuestionLog.
        ab.setTitle(getApplicationContext().getResources().getString(R.string.questionLog_lbl));

        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts Welcome on top without finishing this screen.
                Intent intent = new Intent(getApplicationContext(), Welcome.class);
                startActivity(intent);
            }
        });

        myAskBtn = (ImageButton) findViewById(R.id.myLogBtn);
        myAskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new AskAQuestionActivity and likewise leaves this screen in place.
                Intent intent = new Intent(getApplicationContext(), AskAQuestionActivity.class);
                startActivity(intent);
            }
        });

        faqBtn = (TextView) findViewById(R.id.faqBtn);
        // The link uses the app's own scheme. With LinkMovementMethod, a tap sends a view intent
        // for that URI to whichever activity handles it.
        faqBtn.setText(Html.fromHtml(" <a href=\"com.alvonia.wpoconnect://form/faq\">" + getApplicationContext().getResources().getString(R.string.frequently_ask) + "</a>"));
        faqBtn.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // do something when back button is clicked
        Intent intent = new Intent(this, QuestionLog.class);
        // If QuestionLog is already in the task, CLEAR_TOP removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // do something when back button is clicked
            Intent intent = new Intent(this, QuestionLog.class);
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
