/*
 * Shows one FAQ entry on its own screen: the question and answer arrive as the Intent extras
 * "halo" and "answer", which FactoryFaqAdapter sets when a row is tapped, and are placed into two
 * TextViews under a toolbar titled with the factory FAQ string and an up arrow.
 */
package com.alvonia.wpoconnect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class FAQAnswer extends AppCompatActivity {
    TextView txtQ,txtA;
    String Ques;
    String Ans;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqanswer);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.factory_faq));
        Intent i = getIntent();
        Ques = i.getStringExtra("halo");
        Ans = i.getStringExtra("answer");
        txtQ = (TextView)findViewById(R.id.textViewQ);
        txtA = (TextView)findViewById(R.id.textViewA);
        // Lets the answer TextView scroll within itself when the text is longer than the view.
        txtA.setMovementMethod(new ScrollingMovementMethod());
        txtQ.setText(Ques);
        txtA.setText(Ans);
    }

}
