/*
 * Shows locally stored news in pages of five, with a load-more button and a search box, and marks
 * stored news as read when the screen is created. offset, keyword, news_data and adapter are
 * shared by the load-more click, the search watcher and searchItem. Typing resets offset to 0 and
 * replaces the list and adapter, and each later click fetches the next page from all news or from
 * the matches, chosen by keyword. Tapping a row looks up its detail by the id shown in the row and
 * opens NewsWebViewActivity with it.
 */
package com.alvonia.wpoconnect;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class NewsActivity extends AppCompatActivity {


    private static final String TAG = NewsActivity.class.getSimpleName();
    private NewsAdapter adapter;
    private Button btn_load_more;
    // The button's own background, put back when a search or clearing it enables the button again.
    private Drawable load_more_background;
    /**
     * The list the current adapter was built with. Load-more appends to it, while onCreate,
     * clearing the search and searchItem replace it together with a new adapter.
     */
    private List<News> news_data = new ArrayList<>();
    private List<News> next_data = new ArrayList<>();
    TextView newsLetter;
    TextView date;
    String[] items;
    EditText editTxt_search_newsletter;
    /**
     * Row offset of the page loaded last; it grows by limit on each click and goes back to 0
     * whenever the search text changes.
     */
    private int offset;
    private int limit;
    /**
     * Current search text; empty means load-more pages through all news instead of search results.
     */
    private CharSequence keyword = "";
    DbUtil db_util;
    /**
     * Count taken once in onCreate with empty search text and not refreshed later; clearing the
     * search reuses it.
     */
    private int count_news = 0;
    private ListView listView;


    @Override
    protected void onCreate(Bundle saveBundleState){
        super.onCreate(saveBundleState);
        setContentView(R.layout.news_layout);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();

        btn_load_more = (Button) findViewById(R.id.btn_load_more);
        load_more_background = btn_load_more.getBackground();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getApplicationContext().getResources().getString(R.string.company_news));

        db_util = new DbUtil(getApplicationContext());
        offset = 0;
        limit = 5;

        // First page: offset 0 and limit 5 select rows 0 to 4, passed as strings.
        news_data =  db_util.allNews(String.valueOf(offset), String.valueOf(limit));


        count_news = db_util.getCountNews("");

        adapter = new NewsAdapter(this, R.layout.news_list, news_data );


        // For example, 5 counted news hide the button since all fit on one page, while 6 show it.
        if (count_news <= limit ){
            //No more data, hide btn
            btn_load_more.setVisibility(View.INVISIBLE);

        }else {
            btn_load_more.setVisibility(View.VISIBLE);
        }




        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        // A first page shorter than limit disables the button and turns it grey, whatever its
        // visibility.
        if (news_data.isEmpty() || news_data.size() < limit ) {

            btn_load_more.setEnabled(false);
            btn_load_more.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.gray_dark));

        }

        btn_load_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Steps one page. For example, the second click fetches rows 10 to 14.
                offset = offset + limit;

                // An empty keyword pages through all news; otherwise the same offset pages through
                // the matches for the search text.
                if(keyword.toString().equals("")){
                    next_data = db_util.allNews(String.valueOf(offset), String.valueOf(limit));

                }else{
                    next_data = db_util.searchNews(keyword.toString(), String.valueOf(offset), String.valueOf(limit));
                }

                // New rows are appended to news_data, the list the current adapter was built with,
                // before the adapter is notified.
                for (News n : next_data) {
                    news_data.add(n);

                }

                //if returned data is less than the limit, the end has been reached


                if(next_data.size() < limit){
                    //Refresh Adapter
                    adapter.notifyDataSetChanged();
                    // With 10 news, the first click at offset 5 returns 5 rows and keeps the
                    // button; the second at offset 10 returns 0, so the button is disabled, greyed
                    // and hidden below. With 12 news, the second click returns 2 rows and ends the
                    // same way.
                    btn_load_more.setEnabled(false);
                    btn_load_more.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.gray_dark));
                }

                adapter.notifyDataSetChanged();

                // Hidden once a page holds fewer than limit rows: the end has been reached.
                if(next_data.size() < limit ){
                    btn_load_more.setVisibility(View.INVISIBLE);

                }else {

                    btn_load_more.setVisibility(View.VISIBLE);
                }

            }
        });

        editTxt_search_newsletter = (EditText)findViewById(R.id.editTxt_search_newsletter);


        newsLetter = (TextView) findViewById(R.id.txtNewsletter);
        newsLetter.setTextColor(Color.WHITE);
        date = (TextView) findViewById(R.id.txtDate);
        date.setTextColor(Color.WHITE);

        //Update News to read
        db_util.updateIsReadNews();



        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
                String title = titleTV.getText().toString();

                // The detail is looked up by the id text shown in the row, not by position; a row
                // with an empty id opens nothing.
                TextView  id_txt = (TextView) view.findViewById(R.id.news_id);
                String news_id = id_txt.getText().toString();

                if(!news_id.equals("")) {
                    //Get Detail

                    Map<String, String> content = db_util.getNewsDetail(news_id);
                    // Content that is only whitespace is sent as an empty string; anything else is
                    // passed unchanged.
                    String newsContent = ( content.get("content").trim().equals("") ? "" : content.get("content") );
                    // NewsWebViewActivity receives the content, id, title, attachment URI and date
                    // time under these extra keys.
                    Intent intent = new Intent(NewsActivity.this, NewsWebViewActivity.class);
                    intent.putExtra("CONTENT", newsContent);
                    intent.putExtra("NEWS_ID", news_id);
                    intent.putExtra("TITLE", content.get("title") );
                    intent.putExtra("ATTACHMENT_URI", content.get("attachment_uri") );
                    intent.putExtra("DATETIME", content.get("datetime") );
                    startActivity(intent);
                }

            }
        });




        editTxt_search_newsletter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the search returns to the first page of all news. Visibility uses the
                // count taken in onCreate; a shown button is enabled again.
                if(s.toString().equals("")){

                    keyword = "";
                    offset = 0;
                    news_data =  db_util.allNews(String.valueOf(offset), String.valueOf(limit));

                    // A new adapter replaces the old one because news_data now points to a
                    // different list.
                    adapter = new NewsAdapter(NewsActivity.this, R.layout.news_list, news_data );
                    listView = (ListView) findViewById(R.id.list);
                    listView.setAdapter(adapter);


                    if (count_news <= limit ){
                        //No more data, hide btn
                        btn_load_more.setVisibility(View.INVISIBLE);

                    }else {
                        btn_load_more.setVisibility(View.VISIBLE);
                        btn_load_more.setEnabled(true);
                        btn_load_more.setBackground(load_more_background);
                    }

                }else{

                    // keyword keeps the CharSequence given here; load-more reads it through
                    // toString.
                    keyword = s;
                    offset = 0;
                    // Every change to non-empty text restarts the search from the first page.
                    searchItem(s.toString(), String.valueOf(offset), String.valueOf(limit));

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        //this adds items to the action bar
        getMenuInflater().inflate(R.menu.action_news, menu);
        return super.onCreateOptionsMenu(menu);

    }




    private static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // null trust managers: use the platform's default certificate validation
            sslContext.init(null, null, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        } catch (KeyManagementException e) {
            Log.e(TAG, e.toString());
        }

        return sslSocketFactory;
    }

    public void searchItem(String textToSearch, String offset,String limit){

        // Replaces the activity's shared db_util, which the click listeners use too.
        db_util = new DbUtil(getApplicationContext());

        news_data =  db_util.searchNews(textToSearch, offset, limit);
        adapter = new NewsAdapter(this, R.layout.news_list, news_data );
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        // For example, 7 matches with limit "5" show the enabled button, while 3 hide it.
        int news_count_ =  db_util.getCountNews(textToSearch);

        // The limit string is parsed back to an int. A search with at most one page of matches
        // hides the button; one with more shows it enabled.
        if (news_count_ <= Integer.valueOf(limit) ){
            //No more data, hide btn
            btn_load_more.setVisibility(View.INVISIBLE);

        }else {
            btn_load_more.setVisibility(View.VISIBLE);
            btn_load_more.setEnabled(true);
            btn_load_more.setBackground(load_more_background);
        }

        adapter.notifyDataSetChanged();

    }


    /**
     * Only db_util is recreated here and in onResume; the list, offset and search keep their
     * state.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        //Refresh
        db_util = new DbUtil(getApplicationContext());
    }

    @Override
    protected void onResume() {


        super.onResume();
        //Refresh
        db_util = new DbUtil(getApplicationContext());
    }

}
