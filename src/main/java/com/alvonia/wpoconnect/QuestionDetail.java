/*
 * Shows the message thread of one question, read from the local database by the qID extra, and
 * lets the user add messages to it or rate the answer. A send tap builds one JSON payload, shows
 * the message at once and stores it; when online it also posts the payload over Volley and writes
 * the server's question_id onto the stored row, and when offline it offers to drop the text or
 * keep it with status_sent 0. Back, the hardware back key and the Up arrow call showSurveyDialog,
 * as does a pause at the list's bottom while the survey flag holds. That dialog collects a score
 * from 1 to 5 when showSurvey is true and otherwise opens the question log. A survey reply with
 * responseStatus 200 marks the question rated and replaces this screen with the survey response
 * page.
 */
package com.alvonia.wpoconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class QuestionDetail extends AppCompatActivity{
    /**
     * Backs the list view; rows appended on send appear through adapter.notifyDataSetChanged and
     * are not reread from the database.
     */
    List<Message> all_messages;
    AskQuestionLogAdapter adapter;
    ListView listView;
    String timeStamp;
    DbUtil dbUtil;
    EditText messageEditText;
    /**
     * Key passed to dbUtil.getCaseID; qID is the one used to load messages, as parent_id and for
     * the survey flags.
     */
    String question_id = "";
    /**
     * Holds the question_id returned by the last successful send post.
     */
    String message_id = "";
    String qID = "";
    String case_id = "";
    /**
     * Upper bound enforced by the LengthFilter on the message field; typed or pasted text past 480
     * characters is cut off.
     */
    private static final int MAX_INPUT_LENGTH = 480;
    /**
     * Built once per activity instance with a TLS socket factory; the null first argument means no
     * URL rewriter.
     */
    final HurlStack stack = new HurlStack(null, createSslSocketFactory());
    ImageButton sendBtn;
    RequestQueue queue;
    /**
     * Written only by the connectivity listener registered in isConnectingToInternet and returned
     * as that method's result.
     */
    Boolean is_connected;
    LayoutInflater inflater;
    View inflatedView;
    TextView caseIDtxtView;
    /**
     * Score text sent with the survey, kept equal to seek bar progress plus one.
     */
    String surveyScore = "";
    /**
     * The survey dialog most recently built by showSurveyDialog; the delayed scroll check reads it
     * so dialogs do not stack.
     */
    Dialog formDialog;
    /**
     * Both flags are read once in onCreate, showSurvey with 0 and is_rated with 1 as the second
     * argument to dbUtil.showSurvey.
     */
    Boolean showSurvey;
    Boolean is_rated;
    String registrationID;
    ProgressDialog dialog;
    /**
     * Keeps the last parsed responseStatus between survey submits.
     */
    int status_response;
    JSONObject user_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_detail);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.questionLog_lbl));

        //Volley HTTPS protocol
        queue = Volley.newRequestQueue(getApplicationContext(),stack);
        //initialize dbUtil instance
        dbUtil = new DbUtil(getApplicationContext());
        //Retrieve from previous and set data
        Intent intent = getIntent();
        question_id = intent.getStringExtra ("question_id");
        qID = intent.getStringExtra ("qID");
        // Loads the stored thread for qID; the adapter shares this list, so later appends only
        // need notifyDataSetChanged.
        all_messages = dbUtil.getMessagesDetail(getApplicationContext(), qID, "question");
        adapter = new AskQuestionLogAdapter(this, R.layout.activity_ask_question_log, all_messages);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        inflater = getLayoutInflater();
        showSurvey = dbUtil.showSurvey(qID, 0);
        is_rated = dbUtil.showSurvey(qID, 1);
        listView.setOnScrollListener(new ListView.OnScrollListener() {
            // Latest values from onScroll, kept so onScrollStateChanged can tell whether the last
            // row is visible.
            int position, sizeOfList, totalOfList;
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                position = firstVisibleItem;
                sizeOfList = visibleItemCount;
                totalOfList = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The last row is visible when first visible plus visible count equals the total,
                // e.g. 7 + 5 == 12 for a twelve-row list showing rows 7 to 11.
                final Boolean isBottomReached = (position + sizeOfList == totalOfList);
                // Only a stop at the bottom while showSurvey holds schedules the survey;
                // showSurvey is the value read in onCreate.
                if (scrollState == SCROLL_STATE_IDLE && isBottomReached && showSurvey) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Handler handler = new Handler();
                            // The survey opens 5000 ms after scrolling stops; each such stop posts
                            // its own delayed check, and the guard below keeps a second one from
                            // opening another dialog.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // One survey at a time, and none once this screen is finishing.
                                    if (!isFinishing() && (formDialog == null || !formDialog.isShowing())) {
                                        showSurveyDialog();
                                    }

                                }
                            }, 5000);

                        }
                    });

                }
            }
        });

        messageEditText = (EditText) findViewById(R.id.messageEditText);
        messageEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_INPUT_LENGTH) });
        sendBtn = (ImageButton) findViewById(R.id.sendBtn);
        // Either survey flag hides the send button and text field, leaving the thread read-only.
        if (showSurvey || is_rated) {
            sendBtn.setVisibility(View.INVISIBLE);
            messageEditText.setVisibility(View.INVISIBLE);
        }

        //View Initialization
        inflatedView  = inflater.inflate(R.layout.activity_ask_question_log, null);
        caseIDtxtView =(TextView) inflatedView.findViewById(R.id.caseIDtxtView);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //Retrieving user inputted question
                String question = messageEditText.getText().toString();
                //Retrieving timestamp
                timeStamp = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
                //Append "Today" to timestamp
                timeStamp = getApplicationContext().getResources().getString(R.string.today) + ", " + timeStamp;
                //Set local current date time for the time sent
                Calendar c = Calendar.getInstance();
                // Z writes the numeric zone offset, so the server gets local time together with
                // its offset, for example ending in +0700.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                String currentDateTimeString = df.format(c.getTime());
                //Setting POST request parameters
                String contactfrom = dbUtil.getPhoneNumber();
                String factory = dbUtil.getFactoryCode();
                case_id = dbUtil.getCaseID(question_id);
                String registrationID = dbUtil.token();
                //JSON to be sent, new on each tap so send later's status_sent stays with its message
                final JSONObject json = new JSONObject();
                try {
                    json.put("contactfrom", contactfrom);
                    json.put("qdate", currentDateTimeString);
                    json.put("question", question);
                    json.put("factory",factory);
                    json.put("type", "question");
                    json.put("case_id", case_id);
                    json.put("from_me", 1);
                    json.put("parent_id", qID);
                    json.put("message_id","0");
                    json.put("from", registrationID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The payload is built before this check so the send-later button below can reuse
                // it.
                if (isConnectingToInternet()) {
                    // An empty field only shows a toast; nothing is added to the list or database.
                    if (messageEditText.getText().toString().equals("")) {
                        Toast.makeText(QuestionDetail.this, getApplicationContext().getResources().getString(R.string.message_empty), Toast.LENGTH_LONG).show();
                    } else {
                        // 1 marks the row as sent by this user, matching from_me in the payload.
                        all_messages.add(new Message(messageEditText.getText().toString(), timeStamp, 1, "question"));
                        adapter.notifyDataSetChanged();
                        //Hide keyboard and clear the message sent
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                        messageEditText.setText(null);

                        //Inserting the question into database
                        final Long msgID = dbUtil.insertQuestion(json, 1);

                        // Posts only when case_id is not the string "0": for any other value the
                        // first test is true and Integer.valueOf is skipped, and for "0" it parses
                        // to 0, so the second test adds no case.
                        if (!case_id.equals("0") || Integer.valueOf(case_id) != 0) {
                            // doInBackground only enqueues the request; Volley does the network
                            // work on its own threads and delivers the listeners on the main
                            // thread.
                            new AsyncTask<Void, Void, Boolean>() {
                                protected Boolean doInBackground(Void... params) {
                                    String url = "https://api.example/kompak/api/connect-apps-dev/public/v2/question";
                                    JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, json,
                                            new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {

                                                    try {
                                                        // A reply without question_id throws here, so
                                                        // updateMessageIDmessageSent is skipped and the
                                                        // stored row keeps no server id.
                                                        message_id = response.getString("question_id");
                                                        dbUtil.updateMessageIDmessageSent(String.valueOf(msgID), message_id);

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }


                                                }
                                            }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                        }
                                    }) {

                                        @Override
                                        protected Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("user", "user");
                                            return params;
                                        }

                                    };

                                    postRequest.setTag("DETAIL_REQUEST");
                                    // 30000 ms timeout and 0 retries, so each tap sends the
                                    // request at most once.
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
                }  else {
                    // Offline: the dialog offers to discard the typed text or keep it for later.
                    AlertDialog alertDialog = new AlertDialog.Builder(QuestionDetail.this).create();
                    alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.askquestion_connectionwarning));

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        // OK drops the text without storing it.
                        public void onClick(DialogInterface dialog, int which) {
                            //Hide keyboard and clear the message sent
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                            messageEditText.setText(null);
                            dialog.dismiss();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getApplicationContext().getResources().getString(R.string.send_later), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty field is refused, as on the online path.
                            if (messageEditText.getText().toString().equals("")) {
                                Toast.makeText(QuestionDetail.this, getApplicationContext().getResources().getString(R.string.message_empty), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // timeStamp is the one set by the tap that opened this dialog.
                            all_messages.add(new Message(messageEditText.getText().toString(), timeStamp, 1, "question"));
                            adapter.notifyDataSetChanged();
                            //Hide keyboard and clear the message sent
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                            messageEditText.setText(null);
                            try {
                                // Marks the stored copy as not sent; the online path stores the
                                // payload without this key.
                                json.put("status_sent",0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dbUtil.insertQuestion(json, 1);

                        }
                    });
                    alertDialog.show();

                }
            }
        });
    }

    /**
     * Returns the factory of a fresh TLS context, or null when the context cannot be obtained or
     * initialized; the exceptions are printed or ignored rather than thrown.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {

            // Use the platform's default trust managers
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException ignored) {
        }
        return sslSocketFactory;
    }

    /**
     * Builds a new non-cancelable survey dialog on each call and shows it only if showSurvey
     * holds; otherwise it opens QuestionLog without finishing this screen.
     */
    private void showSurveyDialog() {

        LayoutInflater inflater = getLayoutInflater();
        View inflatedView  = inflater.inflate(R.layout.question_survey, null);
        Button submitBtn = (Button) inflatedView.findViewById(R.id.submitBtn);
        SeekBar seekBar = (SeekBar) inflatedView.findViewById(R.id.seekBar);

        // The bar starts at 2 (set while the default max of 100 still applies, so it is kept once
        // the max drops to 4), and surveyScore starts at the score that position shows.
        seekBar.setProgress(1);
        seekBar.incrementProgressBy(1);
        seekBar.setMax(4);
        surveyScore = String.valueOf(seekBar.getProgress() + 1);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress runs 0 to 4 after setMax(4), giving scores "1" to "5"; dragging to 4
                // sends "5".
                surveyScore = String.valueOf(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Submit acts only while this dialog is showing.
                if (formDialog.isShowing()) {

                    // Kept in a field; a new object is built for each submit.
                    user_data = new JSONObject();
                    String case_id = dbUtil.getCaseID(question_id);
                    String factory_id = dbUtil.getFactoryCode();
                    registrationID = dbUtil.token();
                    //JSON to be sent
                    try {
                        user_data.put("case_id", case_id);
                        user_data.put("score", surveyScore);
                        user_data.put("factory_code",factory_id);
                        user_data.put("from", registrationID);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Shown until one of the listeners below dismisses it.
                    dialog = ProgressDialog.show(QuestionDetail.this, "", getApplicationContext().getResources().getString(R.string.loading), true);

                    String url = "https://api.example/kompak/api/connect-apps-dev/public/v2/surveyReq";

                    JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, user_data,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {

                                        // If the key is missing the exception is printed and
                                        // status_response keeps its earlier value, 0 before any
                                        // reply.
                                        status_response = response.getInt("responseStatus");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Only a responseStatus of 200 marks the question as rated and
                                    // leaves this screen; any other closes the progress dialog and
                                    // shows the same error as a network failure.
                                    if (status_response == 200) {

                                        dialog.dismiss();
                                        dbUtil.updateIsRated(qID);
                                        //Redirect to survey response page
                                        Intent intent = new Intent(getApplicationContext(), RespondAskSurvey.class);
                                        //prevent the return to activity
                                        QuestionDetail.this.finish();
                                        //redirect page
                                        startActivity(intent);
                                    } else {
                                        dialog.dismiss();
                                        Toast.makeText(QuestionDetail.this,MyApplication.getContext().getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                                    }

                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            dialog.dismiss();

                            Toast.makeText(QuestionDetail.this,MyApplication.getContext().getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("user", "user");
                            return params;
                        }

                    };

                    postRequest.setTag("DETAIL_REQUEST");
                    // Same 30000 ms timeout with no retries as the send post.
                    postRequest.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(postRequest);
                }

            }
        });

        AlertDialog.Builder answerSurvey = new AlertDialog.Builder(this);
        answerSurvey.setView(inflatedView);
        formDialog = answerSurvey.create();
        // Back and outside touches do not close it; a failed submit leaves it up so the user can
        // submit again.
        formDialog.setCancelable(false);
        formDialog.setCanceledOnTouchOutside(false);

        if (showSurvey) {
            formDialog.show();
        } else {
            //Redirect to question log
            Intent intent = new Intent(getApplicationContext(), QuestionLog.class);
            //redirect page
            startActivity(intent);
        }

    }

    //Detect back button pressed
    @Override
    public void onBackPressed() {

        // Back never finishes the screen directly: it opens the survey, or the question log when
        // no survey is due.
        showSurveyDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Detect lower left corner back button pressed
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showSurveyDialog();
            // Handled here, so the key going up does not call onBackPressed as well.
            return true;
        }

        // All other keys keep the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The Up arrow takes the same path as back.
                showSurveyDialog();
                break;
            default:
                break;
        }
        // Returns true for every item, marking each as handled here.
        return true;
    }

    public boolean isConnectingToInternet(){

        // Registers a new listener on each call; onDestroy unregisters this activity.
        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, new ConnectivityChangeListener() {

            @Override
            public void onConnectionChange(ConnectivityEvent event) {
                // UNDEFINED strength counts as offline; any other strength counts as online.
                if (event.getStrength() == ConnectivityStrength.UNDEFINED)
                {
                    is_connected = false;
                }else{
                    is_connected = true;
                }
            }
        });

        // Returns the value the listener has stored by the time this line runs.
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
}
