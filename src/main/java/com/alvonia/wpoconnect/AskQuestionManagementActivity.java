/*
 * Hub screen for questions, with a toolbar and up arrow and three entry points. The ask button
 * opens AskAQuestionActivity, the log button opens QuestionLog, and the FAQ text is an HTML link
 * in the app's own URI scheme. Both the back key and onBackPressed finish this screen and bring
 * Welcome forward with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.alvonia.wpoconnect;

import android.graphics.Color;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class AskQuestionManagementActivity  extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle saveBundleState){
        super.onCreate(saveBundleState);
        setContentView(R.layout.activity_ask_management);

        Toolbar myToolbar = (Toolbar)findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar is non-null here only because setSupportActionBar was called on the
        // line above.
        ab.setTitle(getApplicationContext().getResources().getString(R.string.ask_all_question));
        ab.setDisplayHomeAsUpEnabled(true);

        // Click ask a question
        ImageButton askQuestionBtn = (ImageButton) findViewById(R.id.askBtn);
        askQuestionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAskAQuestion();
            }
        });

        // Click My Log
        ImageButton logBtn = (ImageButton) findViewById(R.id.myLogBtn);
        logBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogQuestion();
            }
        });

        // Click FAQ
        TextView faqBtn = (TextView) findViewById(R.id.faqBtn);
        // No click listener is set for FAQ. Tapping the anchor sends the custom-scheme URI through
        // LinkMovementMethod as a view intent, so the screen it opens depends on which component
        // handles that URI.
        faqBtn.setText(Html.fromHtml(" <a href=\"com.alvonia.wpoconnect://form/faq\">"+getApplicationContext().getResources().getString(R.string.frequently_ask)+"</a>"));
        faqBtn.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_ask_management, menu);
        // Returning the superclass result lets the inflated action items be shown.
        return super.onCreateOptionsMenu(menu);
    }

    //press ask a question
    public void openAskAQuestion() {
        Intent intent = new Intent(this, AskAQuestionActivity.class);
        startActivity(intent);
    }

    //press my log
    private void openLogQuestion(){
        Intent intent = new Intent(this, QuestionLog.class);
        startActivity(intent);
    }

    //press FAQ
    private void openFaqQuestion(){
        Intent intent = new Intent(this, FactoryFAQ.class);
        startActivity(intent);
    }

    //press back button
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Welcome.class);
        // With CLEAR_TOP, an existing Welcome in the back stack is brought to the top and the
        // activities above it are removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    // Event back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            // The back key also routes to Welcome, in the same way as onBackPressed, once: the
            // key going up does not call it as well.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(this, Welcome.class);
                finish();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }

        // Every key other than back falls through to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
