package com.alvonia.wpoconnect;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Shows one news article from the extras CONTENT (HTML), NEWS_ID, TITLE, ATTACHMENT_URI and
 * DATETIME. When CONTENT is empty, NewsService fetches and stores it first, and the stored row is
 * shown once its dialog is dismissed.
 */
public class NewsWebViewActivity extends AppCompatActivity {

    WebView webView;
    String news_id;

    @Override
    protected void onCreate(Bundle saveBundleState) {
        super.onCreate(saveBundleState);
        setContentView(R.layout.news_webview_layout);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.company_news));

        Intent intent = getIntent();
        news_id = intent.getStringExtra("NEWS_ID");
        String content = intent.getStringExtra("CONTENT");

        // DATETIME is the stored published_date; it is shown as the news list shows it.
        String datetime = intent.getStringExtra("DATETIME");
        try {
            datetime = new SimpleDateFormat("dd/MM/yy").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(datetime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.txtNewsTitle)).setText(intent.getStringExtra("TITLE"));
        ((TextView) findViewById(R.id.txtNewsDate)).setText(datetime);
        webView = (WebView) findViewById(R.id.newsWebView);

        if (content == null || content.equals("")) {
            ProgressDialog dialog = ProgressDialog.show(this, "",
                    getApplicationContext().getResources().getString(R.string.loading), true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Map<String, String> detail = new DbUtil(getApplicationContext()).getNewsDetail(news_id);
                    showContent(detail.get("content"), detail.get("attachment_uri"));
                }
            });
            new NewsService(getApplicationContext(), this).getNewsDetail(news_id, dialog);
        } else {
            showContent(content, intent.getStringExtra("ATTACHMENT_URI"));
        }
    }

    // The attachment, when there is one, is linked under the content.
    private void showContent(String content, String attachment_uri) {
        String html = content;
        if (attachment_uri != null && !attachment_uri.equals("")) {
            html = html + "<p><a href=\"" + attachment_uri + "\">"
                    + getApplicationContext().getResources().getString(R.string.attachment) + "</a></p>";
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
