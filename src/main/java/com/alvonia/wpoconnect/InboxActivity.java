/*
 * Shows the locally stored inbox and also serves as the target of app links. onCreate reads the
 * first path segment of the launching URI and may forward to the FAQ, a question or grievance
 * thread, the calendar or a newsletter before it builds the message list. For profile, event and
 * newsletter links, a user whose stored contact details are blank or the text null first sees the
 * form from showModalDialog. Its submit button posts the answers through registerNewUser, while
 * the other two buttons skip or decline and still continue to the linked screen. The date picker
 * writes its result into date_time through showDate, and submit reads that field; onResume then
 * syncs messages newer than the last stored one.
 */
package com.alvonia.wpoconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxActivity extends AppCompatActivity {

    /**
     * Newsletter id taken from the second segment of a newsletter link. The dialog buttons and
     * registerNewUser read it again to open the article once the form is done.
     */
    String news_id;
    /**
     * Month and year parsed from an event link; 0 means nothing was parsed. An event link opens
     * nothing while month_ stays 0, even if year_ was set.
     */
    int month_ = 0;
    int year_ = 0;

    /**
     * Birthday text as day/month/year with a 1-based month, or empty when no valid date has been
     * picked. Only showDate assigns it, and the submit handler reads it.
     */
    String date_time;

    // Date picker initialization
    private TextView dateView;
    /**
     * Today's date, captured each time the form is built and used as the starting date of the
     * picker in setDate. The month is 0-based, as Calendar gives it.
     */
    private int year;
    private int month;
    private int day;
    private Calendar calendar;
    private DatePicker datePicker;
    /**
     * Reassigned on every formatDate call, so it only holds the pattern used last.
     */
    private SimpleDateFormat format;
    /**
     * Text view in the current form that shows the invalid-birthday message from showDate.
     */
    private TextView warning;
    // end

    DbUtil db_util;
    MessageAdapter adapter;
    ListView listView;

    // dialog
    EditText factory_id;
    /**
     * The most recently inflated form. Each showModalDialog call replaces it along with
     * factory_id, dateView and warning, so these always point into the latest dialog.
     */
    View inflatedView;
    String contactDetails;
    Registration registration;
    RequestQueue queue;
    /**
     * Assigned from responseStatus inside registerNewUser's response listener; it is a field so
     * the anonymous listener can write it.
     */
    int status_response;
    // end

    Map<String, String> content = new HashMap<String, String>();

    private List<Message> all_messages = new ArrayList<>();
    /**
     * HTTP stack for the Volley queue, built with no URL rewriter and the TLS socket factory from
     * createSslSocketFactory.
     */
    final HurlStack stack = new HurlStack(null, createSslSocketFactory());

    @Override
    protected void onCreate(Bundle saveBundleState) {
        super.onCreate(saveBundleState);

        // The helper and the contact details are loaded before the link is read, because the
        // branches below consult them.
        db_util = new DbUtil(getApplicationContext());
        contactDetails = db_util.getContactDetails();
        queue = Volley.newRequestQueue(getApplicationContext(), stack);
        try {
            // A launch without a URI has no data, and a link may lack a segment read below. The
            // NullPointerException or IndexOutOfBoundsException from that is caught below, and the
            // plain inbox is still built.
            Uri data = getIntent().getData();
            List<String> uriSegment = data.getPathSegments();

            // Dispatch on the first segment; for example, a path /event/3/2024 gives the segments
            // event, 3 and 2024.
            if (uriSegment.get(0).equals("profile")) {

                String contactDetails = db_util.getContactDetails();
                // Contact details count as missing when they are blank or the literal text null,
                // and only then is the profile form shown.
                if (contactDetails.trim().equals("") || contactDetails == null || contactDetails.isEmpty()
                        || contactDetails.equals("null")) {
                    Dialog formDialog = showModalDialog(this, "Inbox");
                    formDialog.show();
                }

            } else if (uriSegment.get(0).equals("faq")) {
                Intent intent = new Intent(getApplicationContext(), FactoryFAQ.class);
                startActivity(intent);

            } else if (uriSegment.get(0).equals("response")) {

                // The ids default to empty, so a link with fewer than five segments opens nothing
                // instead of failing the whole dispatch.
                String message_ID = "";
                String question_ID = "";
                String message_TYPE = "";
                String case_ID = "";
                try {
                    message_TYPE = uriSegment.get(1);
                    question_ID = uriSegment.get(2);
                    message_ID = uriSegment.get(3);
                    case_ID = uriSegment.get(4);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // All four segments must be present. The thread is found by case id, and its own
                // id and its parent id are passed on; message_ID and question_ID from the link are
                // only checked for presence.
                if (!message_ID.equals("") && !question_ID.equals("") && !message_TYPE.equals("") && !case_ID.equals("")) {
                    Message firstMessage = db_util.getMessageByCaseID(case_ID);

                    // A type of question opens QuestionDetail; any other type opens
                    // GrievanceDetail with the same extras.
                    if (message_TYPE.equals("question")) {
                        Intent intent = new Intent(this, QuestionDetail.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("qID", String.valueOf(db_util.getParentID(String.valueOf(firstMessage.message_ID))));
                        intent.putExtra("question_id", String.valueOf(firstMessage.message_ID));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, GrievanceDetail.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("qID", String.valueOf(db_util.getParentID(String.valueOf(firstMessage.message_ID))));
                        intent.putExtra("question_id", String.valueOf(firstMessage.message_ID));
                        startActivity(intent);
                    }
                }
            } else if (uriSegment.get(0).equals("event")) {

                try {
                    // A missing or non-numeric segment is caught, and the field keeps its earlier
                    // value, which starts at 0.
                    month_ = Integer.valueOf(uriSegment.get(1));
                    year_ = Integer.valueOf(uriSegment.get(2));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With month_ still 0 the event link opens nothing, and only the inbox appears.
                if(month_!=0) {
                    // Users with contact details go straight to the calendar. Others see the form
                    // first, and every button except the Inbox-only paths later opens the same
                    // month.
                    if (!contactDetails.trim().equals("") && contactDetails != null && !contactDetails.isEmpty()
                            && !contactDetails.equals("null")) {
                        Intent intent = new Intent(this, CalendarActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("MONTHOFEVENT",month_);
                        intent.putExtra("YEAROFEVENT",year_);
                        startActivity(intent);
                    } else {
                        Dialog formDialog = showModalDialog(this, "Calendar");
                        formDialog.show();
                    }
                }
            } else if (uriSegment.get(0).equals("newsletter")) {
                // Read before the contact check, so the dialog buttons can still open this article
                // after the form.
                news_id = uriSegment.get(1);

                if (!contactDetails.trim().equals("") && contactDetails != null && !contactDetails.isEmpty()
                        && !contactDetails.equals("null")) {

                content = db_util.getNewsDetail(news_id);

                // A whitespace-only body is sent as an empty string; any other body is passed
                // untrimmed.
                String s = content.get("content").trim().equals("") ? "" : content.get("content");
                Intent intent = new Intent(this, NewsWebViewActivity.class);
                intent.putExtra("CONTENT", s);
                intent.putExtra("NEWS_ID", news_id);
                intent.putExtra("TITLE", content.get("title"));
                intent.putExtra("ATTACHMENT_URI", content.get("attachment_uri"));
                intent.putExtra("DATETIME", content.get("datetime"));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                } else{
                    Dialog formDialog = showModalDialog(this, "Newsletter");
                    formDialog.show();
                }
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            Log.e("ERROR", "error");
        }


        // The layout is set after the dispatch, so the inbox exists under any screen started
        // above.
        setContentView(R.layout.inbox_layout);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.inbox_label));

        all_messages = db_util.allMessage(); // populate the list of messages

        // The adapter holds the list returned by allMessage, so the list reflects the database as
        // it was when onCreate ran.
        adapter = new MessageAdapter(this, R.layout.message_list,all_messages);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        db_util.updateIsRead();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_inbox, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the registration form but does not show it; the caller must call show(). The type
     * Inbox and the type Newsletter each pick their own layout, and any other value gets the
     * calendar layout. Each call re-inflates the view and clears date_time through showDate with
     * flag 0, so a new form starts with no birthday.
     */
    private Dialog showModalDialog(final Activity activity, final String type) {

        LayoutInflater inflater = activity.getLayoutInflater();
        if (type.equals("Inbox")) {
            inflatedView = inflater.inflate(R.layout.form_layout, null);
        } else if (type.equals("Newsletter")) {
            inflatedView = inflater.inflate(R.layout.form_newsletter_layout, null);
        } else {
            inflatedView = inflater.inflate(R.layout.form_calendar_layout, null);
        }
        final Spinner spinner = (Spinner) inflatedView.findViewById(R.id.spinnerDepartment);
        final Spinner spinnerGender = (Spinner) inflatedView.findViewById(R.id.spinnerGender);
        factory_id = (EditText) inflatedView.findViewById(R.id.factoryIdNumber);

        // Department names come from the database; the first entry acts as the hint and is hidden
        // in the drop-down.
        List<String> list = db_util.getDepartment();
        List<String> listGender = new ArrayList<>();
        // A single space is the unselected gender hint, and the submit check compares against
        // exactly this value.
        listGender.add(" ");
        listGender.add(getApplicationContext().getResources().getString(R.string.gender_male));
        listGender.add(getApplicationContext().getResources().getString(R.string.gender_female));

        //set date picker

        dateView = (TextView) inflatedView.findViewById(R.id.birthdayView);
        warning = (TextView) inflatedView.findViewById(R.id.warning);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Flag 0 only clears date_time; the birthday view keeps the text its layout defines.
        showDate(year, month + 1, day,0);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;

                // Position 0 gets a zero-height, gone view, so the hint cannot be picked from the
                // list while it stays the initial selection.
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be used for hint
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // convertView is passed as null so that a recycled hidden hint view is never
                    // reused for a real item.
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        ArrayAdapter<String> adapterGender = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, listGender) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;

                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be used for hint
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapterGender.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerGender.setAdapter(adapterGender);

        //Instantiate an AlertDialog.Builder with its constructor
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomDialog));
        // The phone number is read through a second helper instance and the factory code through
        // the field one; both are captured once, when the dialog is built.
        final DbUtil dbUtil = new DbUtil(getApplicationContext());
        final String phone_number = dbUtil.getPhoneNumber();
        final String factory_code = db_util.getFactoryCode();

        // Set the layout for the dialog
        builder.setView(inflatedView)
                // Add action buttons
                .setNegativeButton(getApplicationContext().getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Submit sits in the negative button slot. The form is rejected only when
                        // all four inputs are empty at once, so a chosen department with no
                        // birthday is still sent with an empty birthday.
                        String spinner_selected = spinner.getSelectedItem().toString();
                        String spinner_gender = spinnerGender.getSelectedItem().toString();
                        String fact_id = factory_id.getText().toString();

                        JSONObject user_info = new JSONObject();
                        if (spinner_selected.equals("") && spinner_gender.equals(" ") && date_time.equals("") && fact_id.equals("")) {

                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_blank), Toast.LENGTH_SHORT).show();
                            // Re-showing builds a new dialog from scratch, so the earlier entries
                            // are lost; the clicked dialog closes as usual.
                            showModalDialog(activity, type).show();
                        } else {
                            try {
                                user_info.put("phone", phone_number);
                                user_info.put("department", spinner_selected);
                                user_info.put("birthday", date_time);
                                user_info.put("gender", spinner_gender);
                                user_info.put("factoryIDNumber", fact_id);
                                user_info.put("factoryID", factory_code);


                                // The progress dialog is handed to registerNewUser, whose
                                // listeners dismiss it on success, on a bad status and on a
                                // network error.
                                ProgressDialog dialogs = ProgressDialog.show(InboxActivity.this, "", getApplicationContext().getResources().getString(R.string.loading), true);
                                registerNewUser(user_info, dialogs, type);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                })
                .setNeutralButton(getApplicationContext().getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Not now saves nothing. It still opens the calendar or the article, and
                        // for the Inbox form it closes this activity.
                        if (type.equals("Calendar")) {

                            Intent intent = new Intent(InboxActivity.this, CalendarActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("MONTHOFEVENT",month_);
                            intent.putExtra("YEAROFEVENT",year_);
                            startActivity(intent);

                        }else if(type.equals("Newsletter")){

                            content = db_util.getNewsDetail(news_id);

                            String s = content.get("content").trim().equals("") ? "" : content.get("content");
                            Intent intent = new Intent(InboxActivity.this, NewsWebViewActivity.class);
                            intent.putExtra("CONTENT", s);
                            intent.putExtra("NEWS_ID", news_id);
                            intent.putExtra("TITLE", content.get("title"));
                            intent.putExtra("ATTACHMENT_URI", content.get("attachment_uri"));
                            intent.putExtra("DATETIME", content.get("datetime"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }else{
                            finish();
                        }
                    }
                })
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.never), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Never stores a local user record with empty profile fields and no
                        // network call. It then continues like Not now, except that the Inbox form
                        // stays open on the inbox.
                        JSONObject user_info = new JSONObject();
                        try {
                            user_info.put("phone", phone_number);
                            user_info.put("department", "");
                            user_info.put("birthday", "");
                            user_info.put("gender", "");
                            user_info.put("factoryIDNumber", "");
                            user_info.put("factoryID", factory_code);


                            db_util.insertNewUser(user_info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (type.equals("Calendar")) {

                            Intent intent = new Intent(InboxActivity.this, CalendarActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("MONTHOFEVENT",month_);
                            intent.putExtra("YEAROFEVENT",year_);
                            startActivity(intent);

                        }else if(type.equals("Newsletter")){
                            content = db_util.getNewsDetail(news_id);

                            String s = content.get("content").trim().equals("") ? "" : content.get("content");
                            Intent intent = new Intent(InboxActivity.this, NewsWebViewActivity.class);
                            intent.putExtra("CONTENT", s);
                            intent.putExtra("NEWS_ID", news_id);
                            intent.putExtra("TITLE", content.get("title"));
                            intent.putExtra("ATTACHMENT_URI", content.get("attachment_uri"));
                            intent.putExtra("DATETIME", content.get("datetime"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                    }
                });
        return builder.create();
    }

    /**
     * Adds the device token as from and posts the form JSON to the registration endpoint on the
     * shared queue. Only a responseStatus of 200 stores the same JSON locally and continues to the
     * calendar or the article; the Inbox type just dismisses. Any other status or a network error
     * dismisses the progress dialog and shows a connection error.
     */
    public void registerNewUser(final JSONObject user_data, final Dialog dialog, final String type) {

        String url = "https://api.example/app/api/public/v2/registerNewUserReq";

        String registrationID = db_util.token();
        try {
            user_data.put("from", registrationID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, user_data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            status_response = response.getInt("responseStatus");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The progress dialog is dismissed before navigating, so it does not stay
                        // on screen behind the next activity.
                        if (status_response == 200) {
                            dialog.dismiss();
                            //insertion to local db
                            db_util.insertNewUser(user_data);
                            if (type.equals("Calendar")) {
                                Intent intent = new Intent(InboxActivity.this, CalendarActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("MONTHOFEVENT",month_);
                                intent.putExtra("YEAROFEVENT",year_);
                                startActivity(intent);

                            }else if(type.equals("Newsletter")){
                                content = db_util.getNewsDetail(news_id);

                                String s = content.get("content").trim().equals("") ? "" : content.get("content");
                                Intent intent = new Intent(InboxActivity.this, NewsWebViewActivity.class);
                                intent.putExtra("CONTENT", s);
                                intent.putExtra("NEWS_ID", news_id);
                                intent.putExtra("TITLE", content.get("title"));
                                intent.putExtra("ATTACHMENT_URI", content.get("attachment_uri"));
                                intent.putExtra("DATETIME", content.get("datetime"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        } else {
                            dialog.dismiss();
                            Toast.makeText(InboxActivity.this, MyApplication.getContext().getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(InboxActivity.this, MyApplication.getContext().getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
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
        // A 30 second timeout with zero retries, so one registration is never posted twice by the
        // queue.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Click handler wired from the form layout. The picker starts at the date captured when the
     * form was built and allows today as the latest date.
     */
    public void setDate(View view) {
        DatePickerDialog dialog = new DatePickerDialog(this, R.style.CustomDialog, myDateListener, year, month, day);
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        dialog.show();
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker,
                              int selectedYear, int selectedMonth, int selectedDay) {

            showDate(selectedYear, selectedMonth + 1, selectedDay,1);

        }
    };

    /**
     * Flag 1 marks a user pick. A year above 2000 shows the warning and clears date_time, so 2001
     * is rejected and 2000 accepted; any other year sets both the view and date_time, for example
     * 5/3/1990. Any other flag just clears date_time.
     */
    private void showDate(int year, int month, int day, int flag) {
        if (flag == 1) {

            if (year > 2000) {
                warning.setVisibility(View.VISIBLE);
                warning.setText(getApplicationContext().getResources().getString(R.string.invalid_birthday));
                warning.setTextColor(Color.RED);
                date_time = "";
            } else {
                warning.setVisibility(View.INVISIBLE);
                dateView.setText(new StringBuilder().append(day).append("/")
                        .append(month).append("/").append(year));
                date_time = day + "/" + month + "/" + year;
            }
        } else {
            date_time = "";
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDate(Date newDate) {

        String date;

        //get the current date
        Calendar today = Calendar.getInstance();

        //get the date here to be formatted
        Calendar thatDay = Calendar.getInstance();
        thatDay.setTime(newDate);

        long days_diff = (today.getTimeInMillis() - thatDay.getTimeInMillis()) / (24 * 60 * 60 * 1000);

        if (days_diff >= 2) {
            format = new SimpleDateFormat("EEEE, HH:mm");
            date = format.format(newDate);
        } else if (days_diff >= 1) {
            format = new SimpleDateFormat("HH:mm");
            date = format.format(newDate);
            date = getResources().getString(R.string.yesterday) + ", " + date;
        } else {
            //check if it was yesterday
            if (today.get(Calendar.DAY_OF_MONTH) != thatDay.get(Calendar.DAY_OF_MONTH)) {
                format = new SimpleDateFormat("HH:mm");
                date = format.format(newDate);
                date = getResources().getString(R.string.yesterday) + ", " + date;
            } else {
                format = new SimpleDateFormat("HH:mm");
                date = format.format(newDate);
                date = getResources().getString(R.string.today) + ", " + date;
            }
        }

        return date;
    }


    /**
     * Builds a TLS socket factory from the platform default key and trust managers. If TLS is
     * unavailable or init throws, the method returns null.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLContext sslContext = null;
        SSLSocketFactory sslSocketFactory = null;
        try {
            sslContext = SSLContext.getInstance("TLS");

            // Default trust managers validate the server certificate chain
            sslContext.init(null, null, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
        }
        return sslSocketFactory;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The helper and Registration are recreated here and again in onResume, which follows
        // every restart.
        db_util = new DbUtil(getApplicationContext());
        registration = new Registration(getApplicationContext(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        db_util = new DbUtil(getApplicationContext());
        registration = new Registration(getApplicationContext(), this);

        // Asks the backend for the messages after the newest one stored. With no message stored
        // yet, getLastMessageID throws and everything kept for this device is asked for.
        Map<String, String> last_message = new HashMap<String, String>();
        try {
            last_message = db_util.getLastMessageID();
        } catch (CursorIndexOutOfBoundsException e) {
            last_message.put("message_ID", "0");
            last_message.put("from_me", "0");
        }
        // The stored id and from_me flag are passed as text; for an empty database both are 0.
        new SyncInbox(getApplicationContext(), this).doSync(last_message.get("message_ID"), last_message.get("from_me"));
    }

    /**
     * Finishes the inbox and brings up Welcome with CLEAR_TOP, so an existing Welcome below is
     * reused and the screens above it are removed.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Welcome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is also routed to Welcome here and consumed, so the default handling does
        // not call onBackPressed to start Welcome again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, Welcome.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
