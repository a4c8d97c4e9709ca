/*
 * Collects a password from six single-character fields and stores their concatenation through
 * DbUtil when save is tapped. UpdatePassword.setListener links each field to the one after it. An
 * all-empty entry shows a blank-password toast and keeps the screen open. Any other entry is
 * saved, shows a confirmation toast and finishes the screen.
 */
package com.alvonia.wpoconnect;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Takes the new password as six one-character fields, like UpdatePassword, and stores their
 * concatenation with DbUtil.savePassword, replacing any stored one.
 */
public class SetNewPassword extends AppCompatActivity {
    DbUtil dbUtil;
    EditText token_1, token_2, token_3, token_4, token_5, token_6;
    Button btnSave;
    /**
     * Rebuilt from the fields on every tap of save, so it never holds text from an earlier
     * attempt.
     */
    String entered_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);
        final Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(getApplicationContext().getResources().getString(R.string.account_));

        dbUtil = new DbUtil(getApplicationContext());
        token_1 = (EditText) findViewById(R.id.token_1);
        token_2 = (EditText) findViewById(R.id.token_2);
        token_3 = (EditText) findViewById(R.id.token_3);
        token_4 = (EditText) findViewById(R.id.token_4);
        token_5 = (EditText) findViewById(R.id.token_5);
        token_6 = (EditText) findViewById(R.id.token_6);

        // Five calls chain the six fields in order from token_1 to token_6; token_6 has no field
        // after it.
        UpdatePassword.setListener(token_1, token_2);
        UpdatePassword.setListener(token_2, token_3);
        UpdatePassword.setListener(token_3, token_4);
        UpdatePassword.setListener(token_4, token_5);
        UpdatePassword.setListener(token_5, token_6);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Joined as typed, as UpdatePassword and BlankActivity join theirs.
                entered_code = token_1.getText().toString() + token_2.getText().toString() + token_3.getText().toString() + token_4.getText().toString() + token_5.getText().toString() + token_6.getText().toString();

                // Only all six fields empty is refused: a 4 in the first field and a 7 in the
                // third give "47", which is saved as the password.
                if (entered_code.equals("")) {
                    Toast.makeText(SetNewPassword.this, getApplicationContext().getResources().getString(R.string.blank_password), Toast.LENGTH_LONG).show();
                } else {
                    dbUtil.savePassword(entered_code);
                    Toast.makeText(SetNewPassword.this, getApplicationContext().getResources().getString(R.string.password_saved), Toast.LENGTH_LONG).show();
                    // Finishing returns to the screen that opened this one. Settings, for example,
                    // reads the password again on the next tap and now goes to UpdatePassword.
                    finish();
                }
            }
        });
    }
}
