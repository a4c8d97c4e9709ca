/*
 * Shows the terms-and-conditions layout: the continue button replaces this screen with Welcome,
 * loadMain opens Main on top of it, and a Back press closes it.
 */
package com.alvonia.wpoconnect;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class YourPrivacy extends AppCompatActivity {
    Button btn_next;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_and_condition);
        btn_next =(Button) findViewById(R.id.continueBtn);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_ = new Intent(getApplicationContext(), Welcome.class);
                intent_.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Finishing before starting keeps this screen off the back stack, so Back from
                // Welcome does not return here.
                finish();
                startActivity(intent_);

            }
        });

    }

    /**
     * The single View parameter fits a layout onClick handler; unlike the button, this leaves the
     * screen open beneath Main.
     */
    public void loadMain(View view){
        Intent intent = new Intent(YourPrivacy.this,Main.class);
        startActivity(intent);
    }

    @Override
    public  boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event counts: a held key repeats with count 1, 2 and so on, which
        // falls through to super.
        boolean result = Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0;
        if (result) {
            onBackPressed();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Finishing directly makes Back simply close this screen.
        finish();
    }

}
