/*
 * Shows the user's logged questions from the local database a page at a time, with a search box
 * and a load-more button. The list, the adapter and the paging fields offset, limit and keyword
 * are shared by onCreate, the load-more click handler, the text watcher and searchItem. A new
 * search or a cleared box resets offset to 0 and swaps in a fresh list and adapter, while
 * load-more appends to the list already shown. Tapping a row opens QuestionDetail, and back, the
 * back key or the up arrow go to AskQuestionManagementActivity.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuestionLog extends AppCompatActivity {

    /**
     * Rows on screen. The current adapter is always built on this same list, so load-more can
     * append here and then notify the adapter.
     */
    private List<Question> question_data = new ArrayList<Question>();
    /**
     * Last page fetched by load-more, before it is appended to question_data.
     */
    private List<Question> next_data = new ArrayList<Question>();
    private QuestionAdapter adapter;
    private ListView listView;
    private Button btn_load_more;
    /**
     * Index of the first row of the latest page fetched. Every new search or cleared box sets it
     * back to 0.
     */
    private int offset;
    private int limit;
    private EditText editTxt_search_question;
    /**
     * Current search text. Empty means no filter, and load-more uses this to choose between the
     * plain query and the search query.
     */
    private CharSequence keyword = "";
    DbUtil dbUtil;
    /**
     * Unfiltered total, set once in onCreate and reused when the search box is cleared.
     */
    int message_count = 0;
    int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_log);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setTitle(getApplicationContext().getResources().getString(R.string.questionLog_lbl));

        btn_load_more = (Button) findViewById(R.id.btn_load_more);

        offset = 0;
        // Page size; the load-more handler steps offset by it.
        limit = 5;

        dbUtil = new DbUtil(getApplicationContext());
        // First page: rows 0 to 4 of the unfiltered questions, with offset and limit passed as
        // strings.
        question_data = dbUtil.allQuestion("question", String.valueOf(offset), String.valueOf(limit));
        // Total count with no search filter. The load-more handler counts the current search's
        // matches instead.
        message_count = dbUtil.getCountMessage("question", "");

        adapter = new QuestionAdapter(this, R.layout.question_list, question_data);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        // The button shows only when there is more than one page. For example, 7 questions with
        // limit 5 show it, while exactly 5 hide it.
        if(!question_data.isEmpty() && message_count > limit){
            btn_load_more.setVisibility(View.VISIBLE);
        }else {
            btn_load_more.setVisibility(View.INVISIBLE);
        }

        btn_load_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset moves before the query, so the first click asks for rows 5 to 9.
                offset = offset + limit;
                if(keyword.toString().equals("")){
                    next_data = dbUtil.allQuestion("question", String.valueOf(offset), String.valueOf(limit));
                }else{
                    next_data = dbUtil.searchMessage(keyword.toString(), "question", String.valueOf(offset), String.valueOf(limit));
                }

                // Appending to the list the adapter holds keeps the earlier pages on screen.
                for (Question q : next_data){
                    question_data.add(q);
                }

                // Rows covered once this page is in. For example, offset 5 gives 10, so with 8
                // matching questions the button hides.
                counter = offset + limit;

                adapter.notifyDataSetChanged();

                // The count is taken for the current keyword, so paging through a search stops at
                // its matches. For example, 12 matches hide the button on the second click, when
                // counter reaches 15.
                if(next_data.size() <= limit && counter >= dbUtil.getCountMessage("question", keyword.toString())){
                    btn_load_more.setVisibility(View.INVISIBLE);
                }else{
                    btn_load_more.setVisibility(View.VISIBLE);
                }

            }
        });

        listView.setBackgroundColor(Color.TRANSPARENT);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ids come from the tapped row's text views, not from question_data, and go to
                // QuestionDetail as string extras.
                TextView id_txt = (TextView) view.findViewById(R.id.question_id);
                TextView qIDtxtView = (TextView) view.findViewById(R.id.qIDtxtView);

                String question_id = id_txt.getText().toString();
                String qID = qIDtxtView.getText().toString();

                Intent intent = new Intent(QuestionLog.this, QuestionDetail.class);
                intent.putExtra("question_id", question_id);
                intent.putExtra("qID", qID);

                startActivity(intent);
            }
        });

        editTxt_search_question = (EditText) findViewById(R.id.editTxt_search_question);
        editTxt_search_question.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               // Clearing the box goes back to the first unfiltered page. A new adapter is needed
               // because question_data is replaced, and the old adapter still holds the old list.
               if(s.toString().equals("")){
                    keyword = "";
                    offset = 0;
                    question_data = dbUtil.allQuestion("question", String.valueOf(offset), String.valueOf(limit));
                    adapter = new QuestionAdapter(QuestionLog.this, R.layout.question_list, question_data);

                    listView = (ListView) findViewById(R.id.list);
                    listView.setAdapter(adapter);

                    // Compares against the unfiltered count taken in onCreate, not a fresh count.
                    if(message_count <= limit){
                        btn_load_more.setVisibility(View.INVISIBLE);
                    }else{
                        btn_load_more.setVisibility(View.VISIBLE);
                    }
                }else {
                   // Keeping the text lets load-more go on with the same search. Each change in
                   // the text restarts from the first page.
                   keyword = s;
                    offset = 0;
                    searchItem(s.toString(), String.valueOf(offset), String.valueOf(limit));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Loads the first page of matches for textToSearch, swaps in a new list and adapter, and sets
     * the button from the match count. The offset and limit here are string parameters that shadow
     * the fields.
     */
    public void searchItem(String textToSearch, String offset, String limit){
        dbUtil = new DbUtil(getApplicationContext());
        question_data = dbUtil.searchMessage(textToSearch, "question", offset, limit);
        adapter = new QuestionAdapter(this, R.layout.question_list, question_data);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        int msg_count = dbUtil.getCountMessage("question", textToSearch);

        // For example, 3 matches with limit "5" hide the button, and 6 matches show it.
        if(msg_count <= Integer.valueOf(limit)){
            btn_load_more.setVisibility(View.INVISIBLE);
        }else{
            btn_load_more.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Back does not return to the previous screen in the stack. It finishes this activity and
     * starts AskQuestionManagementActivity.
     */
    @Override
    public void onBackPressed() {
        // do something when back button is clicked
        Intent intent = new Intent(this, AskQuestionManagementActivity.class);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // do something when back button is clicked
            Intent intent = new Intent(this, AskQuestionManagementActivity.class);
            finish();
            startActivity(intent);
            // The back key starts the same navigation as onBackPressed, once: the key going up
            // does not call it as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()){
            // The up arrow leads to the same screen as back.
            case android.R.id.home:
                Intent intent = new Intent(this, AskQuestionManagementActivity.class);
                finish();
                startActivity(intent);
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }
}
