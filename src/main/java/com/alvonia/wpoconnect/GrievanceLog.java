/*
 * Shows the stored "grievance" questions as a list that fills five rows at a time, with a search
 * box that swaps the list for matching rows. All loading goes through DbUtil by offset and limit,
 * with rows shared between the adapter and grievance_data. The load-more click, the search watcher
 * and searchItem all move offset, keyword and the button state. Tapping a row opens
 * GrievanceDetail, and back, the back key and the toolbar up arrow all replace this screen with
 * ReportManagementActivity.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GrievanceLog extends AppCompatActivity {
    /**
     * Meant to hold data about the grievances.
     */
    private List<Question> grievance_data = new ArrayList<Question>();
    /**
     * Holds only the page fetched by the latest load-more tap, before it is appended to
     * grievance_data.
     */
    private List<Question> next_data = new ArrayList<Question>();

    private QuestionAdapter adapter;
    DbUtil dbUtil;
    private ListView listView;
    private Button btn_load_more;
    private EditText editTxt_search_grievance;

    /**
     * Row index where the next page starts; reset to 0 whenever the search text changes.
     */
    private int offset;
    private int limit;
    /**
     * Current search text; empty means no filter, and load-more uses this to choose between
     * allQuestion and searchMessage.
     */
    private CharSequence keyword = "";
    /**
     * Total unfiltered count, read once in onCreate and reused when the search box is cleared.
     */
    int message_count = 0;
    /**
     * Rows requested so far (offset + limit) after a load-more tap.
     */
    int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grievance_log);


        //custom toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.grievanceLog_lbl));

        offset=0;
        limit = 5;

        dbUtil = new DbUtil(getApplicationContext());
        grievance_data = dbUtil.allQuestion("grievance", String.valueOf(offset), String.valueOf(limit));
        message_count = dbUtil.getCountMessage("grievance","");

        // The adapter wraps the grievance_data list object itself, so rows appended to that list
        // show up after notifyDataSetChanged.
        adapter = new QuestionAdapter(GrievanceLog.this, R.layout.grievance_list, grievance_data);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        btn_load_more = (Button) findViewById(R.id.btn_load_more);
        //check if btn_load_more should display or not
        if(!grievance_data.isEmpty() && message_count > limit) {
            btn_load_more.setVisibility(View.VISIBLE);
        } else {
            btn_load_more.setVisibility(View.INVISIBLE);
        }

        btn_load_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //increment offset for next set of data
                offset+=limit;

                if(keyword.toString().equals("")) {
                    next_data = dbUtil.allQuestion("grievance", String.valueOf(offset), String.valueOf(limit));
                } else {
                    next_data = dbUtil.searchMessage(keyword.toString(),"grievance", String.valueOf(offset), String.valueOf(limit));
                }

                // Appends to grievance_data, which is the list the current adapter was built on,
                // because search and clear each build a new adapter over the new list.
                for(Question q : next_data){
                    grievance_data.add(q);
                }
                // Example: after the first tap offset is 5, so counter is 10.
                counter = offset + limit;
                adapter.notifyDataSetChanged();

                //check if btn_load_more should display or not, against the count for the current search
                if(next_data.size() > limit || counter < dbUtil.getCountMessage("grievance", keyword.toString())) {
                    btn_load_more.setVisibility(View.VISIBLE);
                } else {
                    btn_load_more.setVisibility(View.INVISIBLE);
                }
            }
        });

        listView.setBackgroundColor(Color.TRANSPARENT);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ids come from the tapped row's TextViews, as QuestionAdapter filled them, not
                // from grievance_data.
                TextView id_txt = (TextView) view.findViewById(R.id.question_id);
                TextView qIDtxtView = (TextView) view.findViewById(R.id.qIDtxtView);
                String question_id = id_txt.getText().toString();
                String qID = qIDtxtView.getText().toString();

                // GrievanceDetail receives both ids as string extras.
                Intent intent = new Intent(GrievanceLog.this, GrievanceDetail.class);

                // passing values to next grievance reply screen
                intent.putExtra("question_id", question_id);
                intent.putExtra("qID", qID);
                startActivity(intent);
            }
        });

        editTxt_search_grievance = (EditText) findViewById(R.id.editTxt_search_grievance);
        editTxt_search_grievance.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box returns to the first unfiltered page with a new list and
                // adapter, so later load-more taps append to that list.
                if(s.toString().equals("")){
                    keyword = "";
                    offset=0;
                    grievance_data = dbUtil.allQuestion("grievance", String.valueOf(offset), String.valueOf(limit));
                    adapter = new QuestionAdapter(GrievanceLog.this, R.layout.grievance_list, grievance_data);
                    listView = (ListView) findViewById(R.id.list);
                    listView.setAdapter(adapter);

                    //check if btn_load_more should display or not
                    if (!grievance_data.isEmpty() && message_count > limit) {
                        btn_load_more.setVisibility(View.VISIBLE);
                    } else {
                        btn_load_more.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // Offset goes back to 0 so load-more continues from row 5 of the search
                    // results.
                    keyword = s;
                    offset=0;
                    searchItem(s.toString(), String.valueOf(offset), String.valueOf(limit));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Replaces the list with the first page of matches and sets the button from the match count;
     * offset and limit arrive as strings for DbUtil.
     */
    public void searchItem(String textToSearch, String offset, String limit){

        dbUtil = new DbUtil(getApplicationContext());
        grievance_data = dbUtil.searchMessage(textToSearch, "grievance", offset, limit);
        adapter = new QuestionAdapter(GrievanceLog.this, R.layout.grievance_list, grievance_data);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        int msg_count = dbUtil.getCountMessage("grievance",textToSearch);

        // Example: 7 matches with limit "5" gives 7 > 5, so the button is shown; 5 or fewer hides
        // it.
        if(msg_count <= Integer.valueOf(limit)) {
            btn_load_more.setVisibility(View.INVISIBLE);
        }else {
            btn_load_more.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_grievance_management, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed(){
        // finish() comes before startActivity so this screen leaves the back stack and
        // ReportManagementActivity opens in its place.
        Intent intent = new Intent(this, ReportManagementActivity.class);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, ReportManagementActivity.class);
            finish();
            startActivity(intent);
            // Handled here, so the key going up does not call onBackPressed as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Back button click listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow navigates the same way as back.
            case android.R.id.home:
                Intent intent = new Intent(this, ReportManagementActivity.class);
                finish();
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
