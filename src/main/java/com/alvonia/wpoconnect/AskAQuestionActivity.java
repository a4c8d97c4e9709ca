package com.alvonia.wpoconnect;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form for one question: its text, the identity choice and an optional picture. Submitting
 * stores it as the user's own unsent top-level message and hands it to ConnectivityService's
 * resend, which posts it when online (or on the next connectivity change) and stores the returned
 * question_id. ReportAGrievanceActivity is the same form for a grievance.
 */
public class AskAQuestionActivity extends AppCompatActivity {
    private static final int PICK_IMAGE = 1;

    String type = "question";
    int layout = R.layout.activity_ask_question;
    int title = R.string.ask_all_question;
    /**
     * The screen opened after submitting.
     */
    Class<?> next = LogQuestionActivity.class;

    DbUtil dbUtil;
    EditText questionEditText;
    Spinner spinnerIdentity;
    /**
     * File path of the picked picture; "" when none, as getUnSentMessage expects.
     */
    String image_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(title));

        dbUtil = new DbUtil(getApplicationContext());

        questionEditText = (EditText) findViewById(R.id.questionEditText);

        // Position 0 shares the identity, position 1 keeps it anonymous.
        spinnerIdentity = (Spinner) findViewById(R.id.spinnerIdentity);
        spinnerIdentity.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, Arrays.asList(
                getResources().getString(R.string.share_identity),
                getResources().getString(R.string.keep_identity))));

        ImageButton pictureBtn = (ImageButton) findViewById(R.id.btn_take_picture);
        pictureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PICK_IMAGE);
            }
        });

        Button submitBtn = (Button) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gallery answers with a content uri; its file path is what gets stored.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor.moveToFirst()) {
                image_url = cursor.getString(0);
            }
            cursor.close();
        }
    }

    private void submit() {
        String question = questionEditText.getText().toString();
        if (question.equals("")) {
            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.message_empty), Toast.LENGTH_LONG).show();
            return;
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("qdate", df.format(Calendar.getInstance().getTime()));
            // No server id until the upload answers with one.
            json.put("message_id", "");
            json.put("question", question);
            json.put("from_me", 1);
            json.put("case_id", "");
            json.put("parent_id", "");
            json.put("status_sent", 0);
            // insertQuestion stores exactly "Keep my identity anonymous" as 0, anything else as 1.
            json.put("identity", (spinnerIdentity.getSelectedItemPosition() == 1) ? "Keep my identity anonymous" : "Share my identity");
            json.put("image_url", image_url);
            putIncident(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dbUtil.insertQuestion(json, 0);

        // Sends the unsent questions and grievances now when online; offline they wait for the
        // next connectivity change.
        new ConnectivityService().onReceive(getApplicationContext(), new Intent());

        Intent intent = new Intent(this, next);
        finish();
        startActivity(intent);
    }

    /**
     * Adds the fields only a grievance has.
     */
    void putIncident(JSONObject json) throws JSONException {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
