/*
 * Shows the message thread of one grievance, lets the user add messages to it, and collects a 1 to
 * 5 satisfaction score when the thread is left or scrolled to its end. onCreate loads the thread
 * from DbUtil into all_messages and binds it to the list through the adapter. Each send tap builds
 * a JSON body, appends the message to the visible list and stores it locally. When online it also
 * posts the body through the shared Volley queue; when offline it stores the body marked unsent.
 * The back key, the toolbar up arrow and a pause at the bottom of the list all lead to
 * showSurveyDialog, which reads the showSurvey flag loaded in onCreate.
 */
package com.alvonia.wpoconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityStrength;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class GrievanceDetail extends AppCompatActivity {

    TextView caseIDtxtView;
    DbUtil dbUtil;
    ProgressDialog dialog;
    /**
     * Set only by the connectivity listener that isConnectingToInternet registers, and read back
     * by that method.
     */
    Boolean is_connected;
    /**
     * Both flags are read from DbUtil for qID in onCreate. While either is true, the text field
     * and send button are hidden.
     */
    Boolean is_rated;
    Boolean showSurvey;
    /**
     * Built when the activity instance is created, before onCreate, so the queue made in onCreate
     * sends every request over this socket factory.
     */
    final HurlStack stack = new HurlStack(null, createSslSocketFactory());
    /**
     * The same list object backs the adapter, so messages added to it appear after
     * notifyDataSetChanged.
     */
    List<Message> all_messages;
    ListView listView;
    ReportGrievanceLogAdapter adapter;
    RequestQueue queue;
    EditText messageEditText;
    ImageButton sendBtn;
    String registrationID;
    /**
     * A field rather than a local, so a response without responseStatus leaves the previous value
     * (0 before any response) in place.
     */
    int status_response;
    JSONObject user_data;
    Dialog formDialog;
    /**
     * question_id is only used to look up the case id, while qID keys the stored messages, the
     * survey flags, the rated update and the parent_id of new messages.
     */
    String question_id = "";
    String message_id = "";
    String qID = "";
    String timeStamp;
    /**
     * Enforced by a LengthFilter on the text field, so typed or pasted text beyond 480 characters
     * is cut off there.
     */
    private static final int MAX_INPUT_LENGTH = 480;
    /**
     * Holds the score as a string, "1" to "5", and is sent as-is in the survey request.
     */
    String surveyScore = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this activity
        setContentView(R.layout.grievance_detail);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.grievanceLog_lbl));

        // One queue per activity, shared by the message and survey requests; its responses are
        // delivered back on the main thread.
        queue = Volley.newRequestQueue(getApplicationContext(), stack);
        dbUtil = new DbUtil(getApplicationContext());

        Intent intent = getIntent();
        question_id  = intent.getStringExtra("question_id");
        qID  = intent.getStringExtra("qID");

        // The thread is read once here, so later changes to the stored messages are not shown
        // until the screen is opened again.
        all_messages = dbUtil.getMessagesDetail(getApplicationContext(), qID,"grievance");
        adapter = new ReportGrievanceLogAdapter(
                this, R.layout.activity_report_grievance_log, all_messages);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        showSurvey = dbUtil.showSurvey(qID, 0);
        is_rated = dbUtil.showSurvey(qID, 1);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // These keep the values of the latest onScroll call so that onScrollStateChanged,
            // which gets no positions, can test for the end of the list.
            int position;
            int sizeOfList;
            int totalOfList;

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                position = firstVisibleItem;
                sizeOfList = visibleItemCount;
                totalOfList = totalItemCount;
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With first visible 7, 5 visible and 12 in all, 7 + 5 == 12 and the bottom is
                // reached; a shorter list that fits on screen, such as 0 + 3 == 3, counts as the
                // bottom too.
                Boolean isBottomReached = position + sizeOfList == totalOfList;

                // This check runs only when scrolling stops. Each stop at the bottom schedules a
                // survey dialog five seconds later, shown unless one is already up or the screen
                // is finishing.
                if (scrollState == SCROLL_STATE_IDLE && isBottomReached) {
                    // show the survey a few seconds after the end of the list is reached
                    if (showSurvey) {
                        // Scroll callbacks already run on the main thread, so the Handler made
                        // inside is tied to the main looper and the delayed check runs there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (!isFinishing() && (formDialog == null || !formDialog.isShowing())) {
                                            showSurveyDialog();
                                        }
                                    }
                                }, 5000);
                            }
                        });
                    }
                }
            }
        });


        messageEditText = (EditText) findViewById(R.id.messageEditText);
        messageEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(MAX_INPUT_LENGTH)
        });


        sendBtn = (ImageButton) findViewById(R.id.sendBtn);

        // A thread that is due for a survey or already rated takes no new messages.
        if(showSurvey || is_rated){
            sendBtn.setVisibility(View.INVISIBLE);
            messageEditText.setVisibility(View.INVISIBLE);
        }


        caseIDtxtView = (TextView) getLayoutInflater().inflate(R.layout.activity_ask_question_log, null).findViewById(R.id.caseIDtxtView);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //get current time
                timeStamp = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());

                // The label from R.string.today is joined to the hour, giving a shape like "<today
                // label>, 14:05", for the row shown in the list.
                timeStamp = getApplicationContext().getResources().getString(R.string.today) +", "+ timeStamp;
                String question = messageEditText.getText().toString();

                Calendar c = Calendar.getInstance();
                // Gives the server date with a numeric zone offset, such as 2T-style text ending
                // in +0700, unlike the short display time above.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                String currentDateTimeString = df.format(c.getTime());
                String contactfrom = dbUtil.getPhoneNumber();
                String factory = dbUtil.getFactoryCode();
                // Looked up through question_id; the value decides below whether the message is
                // posted at all.
                final String case_id = dbUtil.getCaseID(question_id);

                // This local hides the field of the same name, which only the survey submit sets.
                String registrationID = dbUtil.token();

                // Each tap builds its own body, so a status_sent added by the send-later path stays
                // with that message.
                final JSONObject json = new JSONObject();
                try {

                    json.put("from", registrationID);
                    json.put("contactfrom", contactfrom);
                    json.put("qdate", currentDateTimeString);
                    json.put("question", question);
                    json.put("factory", factory);
                    json.put("type", "grievance");
                    json.put("case_id", case_id);
                    json.put("description", question);
                    json.put("from_me", 1);
                    json.put("parent_id", qID);
                    json.put("message_id","0");

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Reads the flag last set by the connectivity listener; the empty-text check
                // happens only on the online branch here and inside the send-later button.
                if (isConnectingToInternet()){
                    if (messageEditText.getText().toString().equals("")){
                        Toast.makeText(GrievanceDetail.this, getApplicationContext().getResources().getString(R.string.message_empty), Toast.LENGTH_LONG).show();
                    } else {
                        // The row is shown before the local insert and any request, so it appears
                        // even if the post later fails.
                        all_messages.add(new Message(messageEditText.getText().toString(), timeStamp, 1,"question"));
                        // notify the adapter that the data has changed
                        adapter.notifyDataSetChanged();
                        //allows for keyboard to hide
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                        messageEditText.setText(null);

                        // The response attaches the server id to this local row, even when another
                        // send follows before it arrives.
                        final Long msgID = dbUtil.insertQuestion(json, 1);

                        // A case_id of "0" fails both tests (the string matches and its number is
                        // 0), so the message stays local with no request; any other string passes
                        // on the first test without being parsed.
                        if(!case_id.equals("0") || Integer.valueOf(case_id) != 0) {

                            // send the question in the background
                            new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // The work inside doInBackground only queues the request; the
                                // network call and its callbacks are run by Volley.
                                String url = "https://service.example/kompak/api/wpo-connect-apps-dev/public/v2/question";
                                // Post the JSON body to the server
                                JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, json,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // The server id returned as question_id is written
                                                    // onto the row inserted for this tap, found through
                                                    // the captured msgID.
                                                    message_id = response.getString("question_id");
                                                    dbUtil.updateMessageIDmessageSent(String.valueOf(msgID),message_id);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                            }
                                        }

                                ) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("user", "user");
                                        return params;
                                    }
                                };

                                postRequest.setTag("DETAIL_REQUEST");
                                // A 30 second timeout with 0 retries, so each message is posted
                                // once; a failed post reaches the empty error listener and the row
                                // keeps no server id.
                                postRequest.setRetryPolicy(new DefaultRetryPolicy(
                                        30000,
                                        0,
                                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                                queue.add(postRequest);

                                return true;
                            }
                        }.execute(null, null, null);
                    }
                    }

                }
                else{
                    // Offline taps show a choice: OK discards the typed text, and the send-later
                    // button keeps it as an unsent local message.
                    AlertDialog alertDialog = new AlertDialog.Builder(GrievanceDetail.this).create();
                    alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.reportgrievance_connectionwarning));
                    // Discards the text without storing it; the JSON built for this tap is
                    // dropped.
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //allows for keyboard to hide
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                            messageEditText.setText(null);
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getApplicationContext().getResources().getString(R.string.send_later), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty field is refused, as on the online path.
                            if (messageEditText.getText().toString().equals("")) {
                                Toast.makeText(GrievanceDetail.this, getApplicationContext().getResources().getString(R.string.message_empty), Toast.LENGTH_LONG).show();
                                return;
                            }
                            all_messages.add(new Message(messageEditText.getText().toString(), timeStamp, 1, "question"));
                            // notify the adapter that the data has changed
                            adapter.notifyDataSetChanged();
                            //allows for keyboard to hide
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                            messageEditText.setText(null);

                            // store the message locally, marked as not sent
                            try {
                                json.put("status_sent", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Saved with status_sent 0 and no request, so the message exists only
                            // in the local database from here on.
                            dbUtil.insertQuestion(json,1);
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }

    // TLS socket factory for the request queue, using the platform's default trust store
    private static SSLSocketFactory createSslSocketFactory() {
        SSLContext sslContext = null;
        SSLSocketFactory sslSocketFactory = null;
        try {
            // Passing null key and trust managers to init makes the context use the platform
            // defaults.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
        }

        // On NoSuchAlgorithmException or KeyManagementException the factory stays null and null is
        // returned to the HurlStack.
        return sslSocketFactory;
    }

    private void showSurveyDialog(){

        final LayoutInflater inflater =  this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.grievance_survey, null);

        final Button submitBtn = (Button) dialogView.findViewById(R.id.submitBtn);

        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar);
        // Progress runs 0..4, and onProgressChanged maps it to a score of 1..5. The bar starts at
        // 2 (set while the default max is above 4, so it is kept), and surveyScore starts at the
        // score that position shows.
        seekBar.setProgress(1);
        seekBar.incrementProgressBy(1);
        seekBar.setMax(4);
        surveyScore = String.valueOf(seekBar.getProgress() + 1);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Called for both user drags and the programmatic changes above; progress 0 gives
                // "1" and progress 4 gives "5".
                surveyScore = String.valueOf(progress + 1);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores taps once the dialog is no longer on screen.
                if(formDialog.isShowing()){

                    // A fresh body on each tap, so a resend after an error carries the current
                    // score.
                    user_data = new JSONObject();
                    final String case_id = dbUtil.getCaseID(question_id);
                    String factory_id = dbUtil.getFactoryCode();
                    registrationID = dbUtil.token();

                    try {
                        user_data.put("case_id", case_id);
                        user_data.put("score", surveyScore);
                        user_data.put("factory_code", factory_id);
                        user_data.put("from", registrationID);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Shown on top of the survey and dismissed in both the response and the error
                    // listener.
                    dialog = ProgressDialog.show(GrievanceDetail.this, "", getApplicationContext().getResources().getString(R.string.loading), true);

                    String url = "https://service.example/kompak/api/wpo-connect-apps-dev/public/v2/surveyReq";
                    // Post the JSON body to the server
                    JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, user_data,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    try {
                                        // A response with no responseStatus throws here, and the
                                        // test below then uses whatever value status_response
                                        // already held.
                                        status_response = response.getInt("responseStatus");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Only a status of 200 marks the case rated and moves on to
                                    // the confirmation screen; any other closes the progress
                                    // dialog and shows the same error as a network failure.
                                    if (status_response == 200) {
                                        dialog.dismiss();
                                        dbUtil.updateIsRated(qID);
                                        Intent intent = new Intent(getApplicationContext(), RespondGrievanceSurvey.class);
                                        // finish only marks this screen to close, so the
                                        // confirmation screen is still started on the next line.
                                        finish();
                                        startActivity(intent);
                                    } else {
                                        dialog.dismiss();
                                        Toast.makeText(GrievanceDetail.this, MyApplication.getContext().getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The survey dialog stays open after an error, so the user can
                                    // submit again.
                                    dialog.dismiss();
                                    Toast.makeText(GrievanceDetail.this, MyApplication.getContext().getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();

                                }
                            }

                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("user", "user");
                            return params;
                        }
                    };

                    postRequest.setTag("DETAIL_REQUEST");
                    // Same single-attempt policy as the message post: one try with a 30 second
                    // timeout.
                    postRequest.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(postRequest);
                }
            }
        });

        // The dialog cannot be cancelled by back or an outside tap, so it stays until a successful
        // submit closes this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView);
        formDialog = builder.create();
        formDialog.setCancelable(false);
        formDialog.setCanceledOnTouchOutside(false);

        // When no survey is due, the call opens GrievanceLog instead; this screen is not finished
        // on that path, so it stays in the back stack.
        if(showSurvey) {
            formDialog.show();
        }else{
            Intent intent = new Intent(getApplicationContext(),GrievanceLog.class);
            startActivity(intent);


        }

    }

    //method to check internet connectivity
    public boolean isConnectingToInternet(){
        // A new listener is registered on each call, so the value returned can be the one from a
        // previous event rather than from this call.
        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, new ConnectivityChangeListener() {
            @Override
            public void onConnectionChange(ConnectivityEvent event) {
                if (event.getStrength() == ConnectivityStrength.UNDEFINED) {
                    is_connected = false;
                } else {
                    is_connected = true;
                }
            }
        });
        // Unboxes the Boolean field, whatever the listener last stored in it.
        return is_connected;
    }

    /**
     * Releases the listener that a send tap registered. Nothing is registered before the first
     * tap, so the IllegalArgumentException for that case is caught.
     */
    @Override
    protected void onDestroy() {
        try {
            ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handling, so leaving is routed through the survey or the
        // log screen.
        showSurveyDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // The hardware back key opens the survey flow. It is handled here, so the key
                // going up does not call onBackPressed as well.
                showSurveyDialog();
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow leads to the same survey flow as back, and every item is reported
        // as handled by returning true.
        switch(item.getItemId()){
            case android.R.id.home:
                showSurveyDialog();
                break;
            default:
                break;
        }

        return true;
    }
}
