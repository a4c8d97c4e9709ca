/*
 * Guards entry with a six-box code dialog shown as soon as the screen is created. The six boxes
 * are joined and compared with the password from DbUtil. A match finishes this screen and opens
 * Welcome. A mismatch shows a failure dialog whose choices re-show the entry dialog or finish.
 * Below Lollipop both dialogs are AlertDialogs with their own buttons, and the layouts' buttons
 * are hidden. From Lollipop the layouts are shown in plain Dialogs and their buttons are wired
 * directly. Every dialog is non-cancelable, so one of the offered buttons must be chosen.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class BlankActivity extends AppCompatActivity {

    /**
     * btnCancel_ belongs to the code-entry layout, and btnCancel to the failure layout.
     */
    Button btnCancel_, btn_save, btnTry, btnCancel;
    String password,entered_code;
    DbUtil dbUtil;
    EditText code_, token_1, token_2, token_3, token_4, token_5, token_6;
    /**
     * Assigned only on the Lollipop and later path, where the failure layout's own buttons are
     * visible and dismiss it.
     */
    Dialog failure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);

        dbUtil = new DbUtil(getApplicationContext());

        showModalDialog(BlankActivity.this);
    }

    /**
     * Each call inflates a fresh layout, rebinds the token fields and rereads the password, so a
     * retry starts with empty boxes.
     */
    private void showModalDialog(final Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.form_input_password, null);
        btnCancel_ = (Button)v.findViewById(R.id.btnCancel);

        token_1 = (EditText)v.findViewById(R.id.token_1);
        token_2 = (EditText)v.findViewById(R.id.token_2);
        token_3 = (EditText)v.findViewById(R.id.token_3);
        token_4 = (EditText)v.findViewById(R.id.token_4);
        token_5 = (EditText)v.findViewById(R.id.token_5);
        token_6 = (EditText)v.findViewById(R.id.token_6);

        btn_save = (Button)v.findViewById(R.id.btnSave);

        // The chain moves focus forward box by box. The sixth box has no watcher because nothing
        // follows it.
        setListener(token_1, token_2);
        setListener(token_2, token_3);
        setListener(token_3, token_4);
        setListener(token_4, token_5);
        setListener(token_5, token_6);

        // The password must be non-null, because it is compared with equals below.
        password = dbUtil.getPassword();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            btnCancel_.setVisibility(View.INVISIBLE);
            btn_save.setVisibility(View.INVISIBLE);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(v).setPositiveButton( getApplicationContext().getResources().getString(R.string.continue_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Continue
                    String combineCode = token_1.getText().toString();
                    combineCode += token_2.getText().toString();
                    combineCode += token_3.getText().toString();
                    combineCode += token_4.getText().toString();
                    combineCode += token_5.getText().toString();
                    combineCode += token_6.getText().toString();

                    entered_code = combineCode;

                    if (password.equals(entered_code)) {
                        Intent intent = new Intent(BlankActivity.this, Welcome.class);
                        // Finishing here keeps this screen out of the back stack behind Welcome.
                        finish();
                        startActivity(intent);
                    } else {
                        showAnotherModal(BlankActivity.this);
                    }
                }
            })
            .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel
                    finish();
                }
            });

            builder.setCancelable(false);

            builder.show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Dialog builder = new Dialog(activity);

            builder.setContentView(v);
            builder.setCancelable(false);

            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String combineCode = token_1.getText().toString();
                    combineCode += token_2.getText().toString();
                    combineCode += token_3.getText().toString();
                    combineCode += token_4.getText().toString();
                    combineCode += token_5.getText().toString();
                    combineCode += token_6.getText().toString();

                    entered_code = combineCode;

                    if (password.equals(entered_code)) {
                        Intent intent = new Intent(BlankActivity.this, Welcome.class);
                        // The dialog is dismissed before finishing, so it does not outlive the
                        // activity's window.
                        builder.dismiss();
                        finish();
                        startActivity(intent);
                    } else {
                        // The entry dialog is closed before the failure dialog opens, so only one
                        // is on screen.
                        builder.dismiss();

                        showAnotherModal(BlankActivity.this);
                    }
                }
            });

            btnCancel_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                    finish();
                }
            });

            builder.show();
        }

    }

    private void setListener(final EditText et_current, final EditText et_next) {
        et_current.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text, including an edit to a box that already had a digit, moves
                // focus on. Deleting never moves it back.
                if (!s.toString().equals("")) {
                    et_next.setFocusableInTouchMode(true);
                    et_next.setFocusable(true);
                    et_next.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void showAnotherModal(final Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.form_incorrect_password, null);

        btnTry = (Button)v.findViewById(R.id.btnTry);
        btnCancel = (Button)v.findViewById(R.id.btnCancel);

        btnTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failure.dismiss();
                showModalDialog(activity);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failure.dismiss();
                finish();
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            btnTry.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Here the positive button carries the cancel label and finishes the screen. The
            // negative button carries the try-again label and re-shows the entry dialog.
            builder.setView(v).setPositiveButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel
                    finish();
                }
            })
            .setNegativeButton(getApplicationContext().getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Try again
                    showModalDialog(activity);
                }
            });

            builder.setCancelable(false);
            builder.show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Kept in a field so the Try and Cancel listeners set above, which run later, can
            // dismiss this dialog.
            failure = new Dialog(activity);

            failure.setContentView(v);
            failure.setCancelable(false);
            failure.show();
        }
    }
}
