package com.alvonia.wpoconnect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * The password entry (UpdatePassword when a password is stored, SetNewPassword when none is) and
 * the app language, stored as the LANGUAGE row that SplashActivity applies at the next start.
 */
public class Settings extends AppCompatActivity {
    DbUtil dbUtil;
    Button btnPassword;
    RadioGroup languageGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(getApplicationContext().getResources().getString(R.string.settings));

        dbUtil = new DbUtil(getApplicationContext());

        btnPassword = (Button) findViewById(R.id.btnPassword);
        btnPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read on every tap: a password set from here changes where the next tap goes.
                Intent intent;
                if (dbUtil.getPassword().equals("")) {
                    intent = new Intent(Settings.this, SetNewPassword.class);
                } else {
                    intent = new Intent(Settings.this, UpdatePassword.class);
                }
                startActivity(intent);
            }
        });

        // The two languages FactoryFAQ asks for. Checked before the listener is set, so showing
        // the stored language stores nothing.
        languageGroup = (RadioGroup) findViewById(R.id.languageGroup);
        String language = dbUtil.getCurrentLanguage();
        if (language.equals("en")) {
            languageGroup.check(R.id.lang_en);
        } else if (language.equals("in")) {
            languageGroup.check(R.id.lang_in);
        }
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dbUtil.insertLanguage(checkedId == R.id.lang_in ? "in" : "en");
                Toast.makeText(Settings.this, getApplicationContext().getResources().getString(R.string.language_saved), Toast.LENGTH_LONG).show();
            }
        });
    }
}
