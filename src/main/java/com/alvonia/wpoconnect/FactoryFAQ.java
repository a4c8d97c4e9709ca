/*
 * Loads the FAQ list for the factory code stored by DbUtil from a web service, shows it in a
 * ListView through FactoryFaqAdapter and narrows it as the user types in the search box. onCreate
 * sends one Volley request; its success callback turns the JSON array into FAQFactory objects in
 * the factories list and only then creates the adapter, so searching before the reply arrives does
 * nothing. The factories list is handed to the adapter, whose filter rewrites it in place. Leaving
 * by the back button or back key finishes this screen and opens AskQuestionManagementActivity.
 */
package com.alvonia.wpoconnect;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FactoryFAQ extends AppCompatActivity{
    ProgressDialog dialog;
    FactoryFaqAdapter adapter;
    ListView listView;
    DbUtil dbUtil;
    TextView txt;
    EditText edit_searchQues;
    FactoryFaqAdapter ad;
    ArrayList<FAQFactory> factories;
    RequestQueue queue;
    String lang;
    String language;
    /**
     * Resolved from the application context when the activity object is constructed, before
     * onCreate runs, so these strings follow the locale in effect at that moment.
     */
    String[] halo = {MyApplication.getContext().getResources().getString(R.string.factoryFAQ_question1),
            MyApplication.getContext().getResources().getString(R.string.factoryFAQ_question2),
            MyApplication.getContext().getResources().getString(R.string.factoryFAQ_question3),
            MyApplication.getContext().getResources().getString(R.string.factoryFAQ_question4),
            MyApplication.getContext().getResources().getString(R.string.factoryFAQ_question5)};
    String[] tanggal = new String[]{"12/10/15", "02/10/15", "21/09/15", "01/09/15", "15/08/15"};
    String[] answer = {MyApplication.getContext().getResources().getString(R.string.factoryFAQ_answer1),
            MyApplication.getContext().getResources().getString(R.string.factoryFAQ_answer2),
            MyApplication.getContext().getResources().getString(R.string.factoryFAQ_answer3),
            MyApplication.getContext().getResources().getString(R.string.factoryFAQ_answer4),
            MyApplication.getContext().getResources().getString(R.string.factoryFAQ_answer5)};
    /**
     * Built at construction, so the TLS socket factory exists before onCreate creates the request
     * queue with this stack; the null first argument means no URL rewriting.
     */
    final HurlStack stack = new HurlStack(null, createSslSocketFactory());
    /**
     * Starts empty and is replaced by the response array once the request succeeds.
     */
    JSONArray faq = new JSONArray();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_faq);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.factory_faq));
        factories = new ArrayList<FAQFactory>();
        listView = (ListView) findViewById(R.id.listFactoryFaq);
        edit_searchQues = (EditText)findViewById(R.id.editTxt_factoryFaq);
        txt = (TextView)findViewById(R.id.txtFAQ);
        dbUtil = new DbUtil(this);
        queue = Volley.newRequestQueue(getApplicationContext(), stack);
        // The factory code and the stored token feed both the request path and the JSON body
        // below.
        final String factory_id = dbUtil.getFactoryCode();
        language = dbUtil.getLanguage();
        // With no stored language, the device language is used. Either way only "en" or "in" is
        // kept; any other value becomes "en". For example, a device set to "fr" requests "en".
        // Java's Locale reports Indonesian as "in".
        if(language.equals("")){
            lang = Locale.getDefault().getLanguage();
        }else{
            lang = language;
        }
        if(!lang.equals("en") && !lang.equals("in")){
            lang = "en";
        }
        // The path ends with the factory code and then the language; for example code "A12" with
        // "in" gives a path ending in "/A12/in".
        String url = "https://faq.service.example/api/public/v2/faq/"+factory_id+"/"+lang;
        final String from = dbUtil.token();
        // Request body with the factory ID and token; if put throws, the trace is printed and the
        // request still goes out with whatever was added.
        JSONObject json = new JSONObject();
        try {
            json.put("factoryID", factory_id);
            json.put("from", from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Indeterminate progress dialog with an empty title; both the success and the error
        // callbacks dismiss it.
        dialog = ProgressDialog.show(this, "",
                getApplicationContext().getResources().getString(R.string.loading), true);
        JsonArrayRequest faqRequest = new JsonArrayRequest(Request.Method.GET, url, json,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Stored before parsing, so faq holds the whole reply even when some items
                        // are skipped.
                        faq = response;
                        List<String> question_list = new ArrayList();
                        List<String> answer_list = new ArrayList();
                        List<String> date_list = new ArrayList();

                        // A JSONException on one item is printed and the loop goes on to the next
                        // item. All three fields are read before any is added, so an item missing
                        // one is left out whole and the three lists stay the same length.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                String question = response.getJSONObject(i).getString("question");
                                String answer = response.getJSONObject(i).getString("answer");
                                String date = response.getJSONObject(i).getString("inserted_date");
                                question_list.add(question);
                                answer_list.add(answer);
                                date_list.add(date);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Entries are paired by index, which holds because the three lists grow
                        // together.
                        for (int j = 0; j < question_list.size(); j++) {
                            FAQFactory faqFactory = new FAQFactory(question_list.get(j), date_list.get(j), answer_list.get(j));
                            factories.add(faqFactory);
                        }
                        // The adapter keeps this same factories list as the one it displays, so
                        // its filter changes the activity's list too.
                        adapter = new FactoryFaqAdapter(getApplicationContext(), factories);
                        listView.setBackgroundColor(Color.TRANSPARENT);
                        listView.setAdapter(adapter);
                        dialog.dismiss();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list stays empty and adapter stays null, so typing in the
                        // search box has no effect.
                        dialog.dismiss();
                        Log.d("error",error.toString());
                    }
                }

        ) {

            @Override
            protected Map<String, String> getParams()
            {
                // Returns one fixed form parameter, "user" mapped to "user".
                Map<String, String>  params = new HashMap<String, String>();
                params.put("user", "user");


                return params;
            }

        };
        // The tag lets requests be cancelled as a group with the queue's cancelAll for that tag.
        faqRequest.setTag("DETAIL_REQUEST");
        // A 30000 ms timeout with 0 retries means one attempt that fails after 30 seconds; the
        // backoff multiplier only matters when retries happen.
        faqRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(faqRequest);

        edit_searchQues.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The text is lowercased here with the default locale, and filter lowercases it
                // again before matching.
                String text = edit_searchQues.getText().toString().toLowerCase(Locale.getDefault());
                // The adapter exists only once the FAQ list has loaded
                if (adapter != null) {
                    adapter.filter(text);
                }
            }
        });
    } //onCreate

    /**
     * Opens AskAQuestionActivity; the View parameter gives it the signature of a click handler.
     */
    public void AskAllQues(View v){
        Intent intent = new Intent(getApplicationContext(),AskAQuestionActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a TLS socket factory; if getInstance or init throws, the method returns null.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLContext sslContext = null;
        SSLSocketFactory sslSocketFactory = null;
        try {
            sslContext = SSLContext.getInstance("TLS");

            // Default trust managers, so server certificates are verified
            sslContext.init(null, null, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
        }

        return sslSocketFactory;
    }
    /**
     * Finishes this screen and starts the management screen; with FLAG_ACTIVITY_CLEAR_TOP, if that
     * activity is already in the task, the activities above it are cleared and it comes to the
     * front.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(this, AskQuestionManagementActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.finish();
        startActivity(intent);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also routes to the management screen and is consumed here, so the
        // superclass does not call onBackPressed to start it again; other keys go to the
        // superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent(this, AskQuestionManagementActivity.class);
            finish();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
