/*
 * Screen that asks for the current PIN before allowing a change, using six separate input fields.
 * The text of the six fields is joined and compared with the stored password. A match opens
 * SetNewPassword, an empty entry and a mismatch each show a toast, and focus moves forward
 * automatically as digits are typed.
 */
package com.alvonia.wpoconnect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class UpdatePassword extends AppCompatActivity {
    DbUtil dbUtil;
    String old_password;
    EditText code_,token_1, token_2, token_3, token_4,token_5,token_6;
    Button btnSave;
    String entered_code ="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        final Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        final ActionBar ab = getSupportActionBar();
        // add back arrow to toolbar
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.account_));

        dbUtil = new DbUtil(getApplicationContext());
        // The stored password is read once here, so a change made elsewhere while this screen is
        // open is not seen.
        old_password = dbUtil.getPassword();
        // Get token input edit text
        token_1 = (EditText) findViewById(R.id.token_1);
        token_2 = (EditText) findViewById(R.id.token_2);
        token_3 = (EditText) findViewById(R.id.token_3);
        token_4 = (EditText) findViewById(R.id.token_4);
        token_5 = (EditText) findViewById(R.id.token_5);
        token_6 = (EditText) findViewById(R.id.token_6);

        // This chains focus 1 to 2, up to 5 to 6; the sixth field has no listener, so typing there
        // leaves focus in place.
        setListener(token_1,token_2);
        setListener(token_2,token_3);
        setListener(token_3,token_4);
        setListener(token_4,token_5);
        setListener(token_5,token_6);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            public void onClick( View v) {


                // Empty fields contribute nothing. For example, "1","2","3" with three empty
                // fields gives "123", which is compared as it stands.
                entered_code = token_1.getText().toString() + token_2.getText().toString() + token_3.getText().toString() + token_4.getText().toString() + token_5.getText().toString() + token_6.getText().toString();
                // Only true when all six fields are empty.
                if(entered_code.equals("")) {
                    Toast.makeText(UpdatePassword.this, getApplicationContext().getResources().getString(R.string.blank_password), Toast.LENGTH_LONG).show();
                }else{
                    // Go to set new password page
                    if(entered_code.equals(old_password)) {
                        Intent intent = new Intent(UpdatePassword.this, SetNewPassword.class);
                        // Finishing first takes this screen off the back stack, so going back from
                        // SetNewPassword does not return here.
                        finish();
                        startActivity(intent);
                    }else{
                        Toast.makeText(UpdatePassword.this, getApplicationContext().getResources().getString(R.string.incorrect_old_password), Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }

    /**
     * Any change that leaves the current field non-empty makes the next field focusable in touch
     * mode and moves focus there. Clearing a field leaves focus where it is.
     */
    static void setListener(EditText et_current, final EditText et_next){

        et_current.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {

                if(!s.toString().equals(""))
                {
                    et_next.setFocusableInTouchMode(true);
                    et_next.setFocusable(true);
                    et_next.requestFocus();
                }
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
