package com.alvonia.wpoconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Welcome extends Activity {

    ImageButton askBtn, settingBtn, calendarBtn, reportBtn, news_btn, inbox_btn, emergencyBtn;
    DbUtil db_util;
    TextView msg_count, news_count;
    View inflatedView;
    EditText factory_id;
    private TextView dateView, warning;
    private DatePicker datePicker;
    private Calendar calendar;
    private int year, month, day;
    String date_time, form_name;
    int status_response;
    RequestQueue queue;
    private SQLiteDatabase db;
    private DataBaseHelper mDbHelper;

    /**
     * Built when the activity is constructed, so the queue created in onCreate sends every request
     * through this socket factory.
     */
    final HurlStack stack = new HurlStack(null, createSslSocketFactory());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db_util = new DbUtil(getApplicationContext());
        mDbHelper = new DataBaseHelper(getApplicationContext());
        db = mDbHelper.getWritableDatabase();
        setContentView(R.layout.activity_welcome);
        msg_count = (TextView) findViewById(R.id.msg_count);
        news_count = (TextView) findViewById(R.id.news_count);
        inbox_btn = (ImageButton) findViewById(R.id.inboxBtn);
        news_btn = (ImageButton) findViewById(R.id.newsBtn);
        askBtn = (ImageButton) findViewById(R.id.askBtn);
        settingBtn = (ImageButton) findViewById(R.id.settingBtn);
        calendarBtn = (ImageButton) findViewById(R.id.calenderBtn);
        reportBtn = (ImageButton) findViewById(R.id.reportBtn);
        emergencyBtn = (ImageButton) findViewById(R.id.emergencyBtn);
        queue = Volley.newRequestQueue(this.getApplicationContext(), stack);
        inbox_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openInbox();
                msg_count.setVisibility(View.INVISIBLE);
            }
        });
        news_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openNews();
                news_count.setVisibility(View.INVISIBLE);
            }
        });
        askBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAskQuestion();
                news_count.setVisibility(View.INVISIBLE);
            }
        });
        calendarBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openCalendar();
            }
        });
        settingBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap turns the icon another 270 degrees. The rotation keeps accumulating
                // across taps.
                settingBtn.setRotation(settingBtn.getRotation()+270);
                openSetting();
            }
        });
        reportBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openGrievance();

            }
        });
        emergencyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showModalEmergency();

            }
        });


        Integer count_message = db_util.messageNotRead();
        Integer count_news = db_util.newsNotRead();
        // The message badge is shown only when there are unread messages. Its text is always set,
        // so the receiver can parse and increment it later.
        if(count_message > 0){
            msg_count.setVisibility(View.VISIBLE);
        }else{
            msg_count.setVisibility(View.INVISIBLE);
        }
        msg_count.setText(count_message.toString());

        if(count_news > 0){
            news_count.setVisibility(View.VISIBLE);
        }else{
            news_count.setVisibility(View.INVISIBLE);
        }
        news_count.setText(count_news.toString());

        // Listens for local broadcasts with action "show-welcomeScreen" so the inbox badge can
        // grow while this screen is open.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("show-welcomeScreen"));
    }

    private void showModalEmergency() {
        Dialog formDialog = showEmergencyDialog(this);
        formDialog.show();
    }

    private void openEmergency(){
        Intent intent = new Intent(getApplicationContext(), ReportAGrievanceActivity.class);
        // is_emergency = 1 tells ReportAGrievanceActivity to treat the report as an emergency.
        intent.putExtra("is_emergency", 1);
        startActivity(intent);
    }

    private void openGrievance(){
        Intent intent = new Intent(getApplicationContext(), ReportManagementActivity.class);
        startActivity(intent);
    }


    private void openInbox() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
        // Opening the inbox clears notifications 2 and 4. Opening news clears notification 3.
        nMgr.cancel(2);
        nMgr.cancel(4);
        Intent openInbox_intent = new Intent(getApplicationContext(), InboxActivity.class);
        startActivity(openInbox_intent);
    }

    private void openAskQuestion() {
        Intent intent = new Intent(getApplicationContext(), AskQuestionManagementActivity.class);
        startActivity(intent);
    }

    private void openSetting() {
        Intent intent = new Intent(getApplicationContext(), Settings.class);
        startActivity(intent);
    }

    private void openCalendar() {
        String contactDetails = db_util.getContactDetails();
        // A stored literal "null" string counts as missing contact details, the same as null or
        // blank. In any of these cases the profile form opens instead of the calendar.
        if(contactDetails == null || contactDetails.trim().equals("") || contactDetails.isEmpty() || contactDetails.equals("null")){
            Dialog formDialog = showModalDialog(this, "calendar");
            formDialog.show();
        }else{
            Intent open_calendar = new Intent(getApplicationContext(), CalendarActivity.class);
            open_calendar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(open_calendar);
        }

    }

    private void openNews(){
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
        nMgr.cancel(3);
        String contactDetails = db_util.getContactDetails();
        // Same missing-contact rule as openCalendar. Here the form is built for "news".
        if(contactDetails == null || contactDetails.trim().equals("") || contactDetails.isEmpty() || contactDetails.equals("null")){
            Dialog formDialog = showModalDialog(this, "news");
            formDialog.show();
        }else{
            Intent open_news = new Intent(getApplicationContext(), NewsActivity.class);
            open_news.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(open_news);
        }
    }

    private Dialog showEmergencyDialog(final Activity activity) {

        String emergency_numbers = db_util.getEmergencyNumber();
        String dial1 = "", dial2 = "", dial3 ="";
        try {
            // Only entries named exactly "Police", "Ambulance" or "Fire" are used, and any other
            // name is ignored. If the same name appears twice, both sets of numbers are appended
            // to the same line.
            JSONArray jsonArr = new JSONArray(emergency_numbers);
            for (int i = 0; i < jsonArr.length(); i++) {
                int count_phone = jsonArr.getJSONObject(i).getJSONArray("phone").length();
                if (jsonArr.getJSONObject(i).getString("name").equals("Police")) {
                    dial1 += getApplicationContext().getResources().getString(R.string.emergency_modal_police) + " ";
                    for(int j =0;j!=count_phone;j++){
                        String phone = jsonArr.getJSONObject(i).getJSONArray("phone").getString(j);
                        dial1 += "<a href=\"tel:" + phone + "\">" + phone + "</a>";
                        // The localized "or" goes between numbers but not after the last. Two
                        // police numbers give "<label> A or B", with each number as a tel: link.
                        if(j<count_phone-1){
                            dial1 += " " + getApplicationContext().getResources().getString(R.string.or) + " ";
                        }
                    }
                } else if (jsonArr.getJSONObject(i).getString("name").equals("Ambulance")) {
                    dial2 += getApplicationContext().getResources().getString(R.string.emergency_modal_ambulance) + " ";
                    for(int j =0;j!=count_phone;j++){
                        String phone = jsonArr.getJSONObject(i).getJSONArray("phone").getString(j);
                        dial2 += "<a href=\"tel:" + phone + "\">" + phone + "</a>";
                        if(j<count_phone-1){
                            dial2 += " " + getApplicationContext().getResources().getString(R.string.or) + " ";
                        }
                    }
                } else if (jsonArr.getJSONObject(i).getString("name").equals("Fire")) {
                    dial3 += getApplicationContext().getResources().getString(R.string.emergency_modal_fire_company) + " ";
                    for(int j =0;j!=count_phone;j++){
                        String phone = jsonArr.getJSONObject(i).getJSONArray("phone").getString(j);
                        dial3 += "<a href=\"tel:" + phone + "\">" + phone + "</a>";
                        if(j<count_phone-1){
                            dial3 += " " + getApplicationContext().getResources().getString(R.string.or) + " ";
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View inflatedView = inflater.inflate(R.layout.form_emergency, null);

        TextView dial_1 = (TextView) inflatedView.findViewById(R.id.dial_1);
        TextView dial_2 = (TextView) inflatedView.findViewById(R.id.dial_2);
        TextView dial_3 = (TextView) inflatedView.findViewById(R.id.dial_3);

        dial_1.setText(Html.fromHtml(dial1));
        dial_2.setText(Html.fromHtml(dial2));
        dial_3.setText(Html.fromHtml(dial3));

        // Without LinkMovementMethod, the tel: anchors from Html.fromHtml render as text but do
        // not respond to taps.
        dial_1.setMovementMethod(LinkMovementMethod.getInstance());
        dial_2.setMovementMethod(LinkMovementMethod.getInstance());
        dial_3.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(inflatedView)
                .setPositiveButton(getResources().getString(R.string.continue_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openEmergency();
                    }
                });
        // The positive button always continues to the emergency report, even if no numbers were
        // listed.
        return builder.create();
    }

    private Dialog showModalDialog(final Activity activity, final String form_name) {
        // form_name is kept in a field because continueProcess runs later, from the network
        // callback, and needs to know which screen to open.
        this.form_name = form_name;
        LayoutInflater inflater = activity.getLayoutInflater();
        if(form_name.equals("news")){
            inflatedView = inflater.inflate(R.layout.form_newsletter_layout, null);
        }else if(form_name.equals("calendar")){
            inflatedView = inflater.inflate(R.layout.form_calendar_layout, null);
        }

        // Both spinners and factory_id come from whichever layout was inflated for form_name. Both
        // layouts must define these ids.
        final Spinner spinner = (Spinner) inflatedView.findViewById(R.id.spinnerDepartment);
        final Spinner spinnerGender = (Spinner) inflatedView.findViewById(R.id.spinnerGender);
        factory_id = (EditText) inflatedView.findViewById(R.id.factoryIdNumber);

        List<String> list = db_util.getDepartment();
        List<String> listGender = new ArrayList<>();

        // A single space is the unselected gender value. The submit check compares against exactly
        // " ".
        listGender.add(" ");
        listGender.add(getApplicationContext().getResources().getString(R.string.gender_male));
        listGender.add(getApplicationContext().getResources().getString(R.string.gender_female));

        dateView = (TextView) inflatedView.findViewById(R.id.birthdayView);
        warning = (TextView) inflatedView.findViewById(R.id.warning);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Called with flag 0 only to reset date_time to "" each time the form is built. The
        // birthday stays empty until the user picks one.
        showDate(year, month + 1, day, 0);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, list) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;

                // Position 0 is the placeholder entry. In the drop-down it becomes a zero-height,
                // GONE view, so it can't be chosen from the list. It still shows as the initial
                // selection.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // Passing null instead of convertView forces a new row. A recycled zero-height
                    // placeholder view is never reused for a real entry.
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

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.CustomDialog)
        );

        // Phone number and factory code are read once, when the dialog is built. All three buttons
        // use these captured values.
        DbUtil dbUtil = new DbUtil(getApplicationContext());
        final String phone_number = dbUtil.getPhoneNumber();
        final String factory_code = dbUtil.getFactoryCode();

        builder.setView(inflatedView)
                .setNegativeButton(getApplicationContext().getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String spinner_selected = spinner.getSelectedItem().toString();
                        String spinner_gender = spinnerGender.getSelectedItem().toString();
                        String fact_id = factory_id.getText().toString();
                        Calendar now_date = Calendar.getInstance();
                        int year = now_date.get(Calendar.YEAR);
                        JSONObject user_info = new JSONObject();
                        // The form is shown again only when all four fields are blank. The
                        // department placeholder is "", the gender placeholder is " " and
                        // date_time is "". If any one field is filled, the registration request is
                        // sent.
                        if(spinner_selected.equals("") && spinner_gender.equals(" ") && date_time.equals("") && fact_id.equals("")){
                            Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.fill_blank), Toast.LENGTH_SHORT).show();
                            // Builds a fresh dialog through the same method. This re-inflates
                            // inflatedView and replaces factory_id, dateView and warning.
                            showModalDialog(activity, form_name).show();
                        }else{
                            try {
                                user_info.put("phone", phone_number);
                                user_info.put("department", spinner_selected);
                                user_info.put("birthday", date_time);
                                user_info.put("gender", spinner_gender);
                                user_info.put("factoryIDNumber", fact_id);
                                user_info.put("factoryID", factory_code);
                                ProgressDialog dialogs = ProgressDialog.show(Welcome.this, "",
                                        getApplicationContext().getResources().getString(R.string.loading), true);
                                registerNewUser(user_info, dialogs);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNeutralButton(getApplicationContext().getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent open_intent = null;
                                if(form_name.equals("news")){
                                    open_intent = new Intent(getApplicationContext(), NewsActivity.class);
                                }else if(form_name.equals("calendar")){
                                    open_intent = new Intent(getApplicationContext(), CalendarActivity.class);
                                }
                                // form_name must be "news" or "calendar". Otherwise open_intent
                                // stays null here.
                                open_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(open_intent);
                            }
                        }
                )
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.never), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                JSONObject user_info = new JSONObject();
                                try {
                                    user_info.put("phone", phone_number);
                                    user_info.put("department", "");
                                    user_info.put("birthday", "");
                                    user_info.put("gender", "");
                                    user_info.put("factoryIDNumber", "");
                                    user_info.put("factoryID", factory_code);
                                    // "Never" stores a profile with only phone and factory code
                                    // locally. No request is sent to the server.
                                    db_util.insertNewUser(user_info);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Intent open_intent = null;
                                if(form_name.equals("news")){
                                    open_intent = new Intent(getApplicationContext(), NewsActivity.class);
                                }else if(form_name.equals("calendar")){
                                    open_intent = new Intent(getApplicationContext(), CalendarActivity.class);
                                }
                                open_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(open_intent);
                            }
                        }
                );

        return builder.create();
    }

    public void setDate(View v) {
        // year, month and day stay unset until showModalDialog has run at least once.
        DatePickerDialog dialog = new DatePickerDialog(this, R.style.CustomDialog, myDateListener, year, month, day);
        // Future dates cannot be picked. The picker opens on the date captured when the profile
        // form was last built.
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        dialog.show();
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker,
                              int selectedYear, int selectedMonth, int selectedDay) {
            // DatePicker months are zero-based, so one is added before display. Picking 5 March
            // 1990 arrives as (1990, 2, 5) and is stored as "5/3/1990".
            showDate(selectedYear, selectedMonth + 1, selectedDay, 1);
        }
    };



    public void registerNewUser(final JSONObject user_data, final Dialog dialog){
        String url = "https://backend.example/api/connect-apps-dev/public/v2/registerNewUserReq";
        String registrationID = db_util.token();

        try {
            // The registration token is added to the same object that is saved locally on success,
            // so the stored record also carries "from".
            user_data.put("from", registrationID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, user_data,

                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            status_response = response.getInt("responseStatus");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The user is saved locally only after the server reports 200. Any other
                        // status, or a transport error, dismisses the progress dialog and shows a
                        // connection error without saving.
                        if(status_response == 200){
                            db_util.insertNewUser(user_data);
                            dialog.dismiss();
                            continueProcess();
                        }else{
                            dialog.dismiss();
                            Toast.makeText(Welcome.this, MyApplication.getContext().getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        }
                    }
                },

                new Response.ErrorListener()
                {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        Toast.makeText(Welcome.this, MyApplication.getContext().getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user", "user");
                return params;
            }
        };
        postRequest.setTag("DETAIL_REQUEST");
        // 30-second timeout, no retries, backoff multiplier 1.0. A slow or failed request reaches
        // the error listener after a single attempt.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    public void continueProcess(){
        // Same precondition as the dialog buttons: form_name must be "news" or "calendar" when
        // this runs.
        Intent open_intent = null;
        if(form_name.equals("news")){
            open_intent = new Intent(getApplicationContext(), NewsActivity.class);
        }else if(form_name.equals("calendar")){
            open_intent = new Intent(getApplicationContext(), CalendarActivity.class);
        }
        open_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(open_intent);
    }


    // flag 1 means the date was picked by the user; otherwise the stored date is reset
    private void showDate(int year, int month, int day, int flag) {
        // Only dates picked by the user (flag 1) are checked. A birth year after 2000 is rejected,
        // and date_time is cleared so the form submits an empty birthday. Any other flag just
        // clears date_time and leaves dateView as it is.
        if(flag == 1){
            if(year > 2000){
                warning.setVisibility(View.VISIBLE);
                warning.setText(getApplicationContext().getResources().getString(R.string.invalid_birthday));
                warning.setTextColor(Color.RED);
                date_time = "";
            }else{
                warning.setVisibility(View.INVISIBLE);
                dateView.setText(new StringBuilder().append(day)
                        .append("/").append(month).append("/").append(year));
                date_time = day + "/" + month + "/" + year;
            }
        }else{
            date_time = "";
        }

    }


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "inbox" message updates the badge. The new count comes from parsing the
            // badge's current text, which onCreate sets to the unread count, and adding one.
            if(intent.getStringExtra("message").equals("inbox")){
                msg_count.setVisibility(View.VISIBLE);
                Integer msg_count_now = Integer.valueOf(msg_count.getText().toString());
                msg_count_now += 1;
                msg_count.setText(msg_count_now.toString());
            }
        }
    };

    /**
     * Returns null if TLS is unavailable or the context cannot be initialised. The exception is
     * swallowed in both cases.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            sslContext.init(null, null, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {}

        return sslSocketFactory;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A new DbUtil is created on every restart and resume, replacing the one made in onCreate.
        db_util = new DbUtil(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        db_util = new DbUtil(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Only the first back-key event is handled here, and only above SDK 5. Repeated key events
        // go to the default handling.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Welcome.this.onBackPressed();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen outright instead of using the default behaviour.
        finish();
    }
}
