/*
 * Exercises the newsletter list and the article screen against the app's SQLite database, with
 * StandInBackend started once for the class. Rows go straight into the newsletter table through
 * news and manyNews, and then NewsActivity is set up. Its ListView items are populated by the
 * shadow, and titles are read from each row's titleTV. A tap captures the intent NewsActivity
 * starts, and that intent builds NewsWebViewActivity, whose page is read from the WebView shadow's
 * last loadDataWithBaseURL. Tests that fetch content wait with StandInBackend.await until the
 * loading dialog stops showing, then check both the database and the page.
 */
package com.alvonia.wpoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** NewsActivity's list, paging and search, and NewsWebViewActivity with stored and fetched content. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test here; the fetch tests need it answering requests.
        StandInBackend.start();
    }

    /** A newsletter row; nothing in DbUtil inserts one but the fixed demo row. */
    private static void news(int newsId, String title, String date, String content) {
        // is_read is 0, so every row starts unread, and the listing test can see newsNotRead fall
        // to 0.
        ContentValues values = new ContentValues();
        values.put("news_id", newsId);
        values.put("title", title);
        values.put("published_date", date);
        values.put("content", content);
        values.put("is_read", 0);
        // try-with-resources closes the helper after the single insert. A null content is stored
        // as SQL NULL, which the fetch test relies on.
        try (DataBaseHelper helper = new DataBaseHelper(RuntimeEnvironment.getApplication())) {
            helper.getWritableDatabase().insert("newsletter", null, values);
        }
    }

    /** Rows numbered 1..n, news n the newest. */
    private static void manyNews(int n) {
        // The day of the month is i zero-padded, so dates rise with i and the list orders rows n
        // down to 1. The dates are real September days only for n up to 30.
        for (int i = 1; i <= n; i++) {
            news(i, "News " + i, String.format("2016-09-%02dT08:00:00+0700", i), "<p>" + i + "</p>");
        }
    }

    private static List<String> titles(ListView list) {
        // Makes the ListView lay out its adapter rows so getChildCount and getChildAt see them.
        // Without this, the list has no children under Robolectric.
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleTV)).getText().toString());
        }
        return titles;
    }

    private static Intent tap(Activity activity, ListView list, int position) {
        shadowOf(list).populateItems();
        // Passes position as both the position and the id.
        list.performItemClick(list.getChildAt(position), position, position);
        // null if the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String shown(NewsWebViewActivity article) {
        WebView web = article.findViewById(R.id.newsWebView);
        // null when loadDataWithBaseURL was never called, otherwise the HTML string passed to it.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void listsNewestFirstFiveAtATimeAndMarksAllRead() {
        manyNews(7);
        NewsActivity activity = Robolectric.setupActivity(NewsActivity.class);
        ListView list = activity.findViewById(R.id.list);
        Button more = activity.findViewById(R.id.btn_load_more);

        // Seven rows and a first page of five give News 7 down to News 3.
        assertEquals(List.of("News 7", "News 6", "News 5", "News 4", "News 3"), titles(list));
        // All seven rows count as read, not only the five on screen.
        assertEquals(0, (int) new DbUtil(activity).newsNotRead());
        assertTrue(more.isEnabled());
        assertEquals(View.VISIBLE, more.getVisibility());

        // The second page brings only two rows. This short page disables the button and gives it
        // the gray_dark ColorDrawable.
        more.performClick();
        assertEquals(List.of("News 7", "News 6", "News 5", "News 4", "News 3", "News 2", "News 1"), titles(list));
        assertFalse(more.isEnabled());
        assertEquals(activity.getResources().getColor(R.color.gray_dark), ((ColorDrawable) more.getBackground()).getColor());
    }

    @Test
    public void loadMoreStaysWhileFullPagesComeAndEndsOnAShortOne() {
        manyNews(12);
        NewsActivity activity = Robolectric.setupActivity(NewsActivity.class);
        ListView list = activity.findViewById(R.id.list);
        Button more = activity.findViewById(R.id.btn_load_more);

        // With 12 rows, one tap gives 5 + 5 = 10. That page was full, so the button stays enabled
        // and visible.
        more.performClick();
        assertEquals(10, titles(list).size());
        assertTrue(more.isEnabled());
        assertEquals(View.VISIBLE, more.getVisibility());

        // The third page holds just the two oldest rows, at positions 10 and 11. Being short, it
        // disables the button and also hides it.
        more.performClick();
        assertEquals(List.of("News 2", "News 1"), titles(list).subList(10, 12));
        assertFalse(more.isEnabled());
        assertEquals(View.INVISIBLE, more.getVisibility());

        // A search with more than a page of matches, and clearing it, offer Load more again.
        EditText search = activity.findViewById(R.id.editTxt_search_newsletter);
        // setText fires the search listener. "News" matches all 12 titles, more than a page, and
        // "" restores the full list. Both must re-enable the button and drop the gray
        // ColorDrawable background.
        for (String text : List.of("News", "")) {
            search.setText(text);
            assertTrue(more.isEnabled());
            assertEquals(View.VISIBLE, more.getVisibility());
            assertFalse(more.getBackground() instanceof ColorDrawable);
        }
    }

    @Test
    public void fiveOrFewerNewsShowNoLoadMore() {
        // Exactly five rows fill one page, so the button is hidden from the start.
        manyNews(5);
        NewsActivity activity = Robolectric.setupActivity(NewsActivity.class);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_load_more).getVisibility());
        assertEquals(5, titles(activity.findViewById(R.id.list)).size());
    }

    @Test
    public void deleteNewsletterDeletesTheNewsAndNothingElse() {
        manyNews(2);
        DbUtil db = new DbUtil(RuntimeEnvironment.getApplication());
        // Afterwards the count for an empty filter is zero, and allMessage is still empty.
        db.deleteNewsletter();
        assertEquals(0, db.getCountNews(""));
        assertTrue(db.allMessage().isEmpty());
    }

    @Test
    public void searchFiltersByTitleAndClearingRestoresTheList() {
        news(1, "Fire drill on Monday", "2016-09-01T08:00:00+0700", "");
        news(2, "Health Check Week", "2016-09-02T08:00:00+0700", "");
        news(3, "New fire exits", "2016-09-03T08:00:00+0700", "");
        NewsActivity activity = Robolectric.setupActivity(NewsActivity.class);
        ListView list = activity.findViewById(R.id.list);
        EditText search = activity.findViewById(R.id.editTxt_search_newsletter);

        // "FIRE" matches both titles containing "fire" whatever their case, newest first (3, then
        // 1). "Health Check Week" is left out.
        search.setText("FIRE");
        assertEquals(List.of("New fire exits", "Fire drill on Monday"), titles(list));

        search.setText("");
        assertEquals(3, titles(list).size());
    }

    @Test
    public void tapOpensTheArticleWithItsStoredContent() {
        // news_id 42 must arrive in the intent as the string "42".
        news(42, "Canteen menu", "2016-09-19T03:42:00+0700", "<p>Rice and <b>fish</b> on Friday.</p>");
        NewsActivity activity = Robolectric.setupActivity(NewsActivity.class);

        ListView list = activity.findViewById(R.id.list);
        Intent opened = tap(activity, list, 0);
        // Reads the date as the list formats it, so the article is compared with the list rather
        // than with a fixed format.
        String listed = ((TextView) list.getChildAt(0).findViewById(R.id.txtDateReceived)).getText().toString();
        assertEquals(NewsWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("42", opened.getStringExtra("NEWS_ID"));

        // Building from the captured intent replays exactly the extras the list sent.
        NewsWebViewActivity article = Robolectric.buildActivity(NewsWebViewActivity.class, opened).setup().get();
        assertEquals("Canteen menu", ((TextView) article.findViewById(R.id.txtNewsTitle)).getText().toString());
        assertEquals(listed, ((TextView) article.findViewById(R.id.txtNewsDate)).getText().toString());
        assertEquals("<p>Rice and <b>fish</b> on Friday.</p>", shown(article));
        // Stored content is shown without any loading dialog being created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void articleWithoutContentIsFetchedStoredAndShown() throws Exception {
        // content is NULL in the table, and the list passes it on as an empty CONTENT extra, which
        // makes the article fetch it.
        news(1, "Company Evacuation Plan", "2016-09-19T03:42:00+0700", null);
        NewsActivity activity = Robolectric.setupActivity(NewsActivity.class);

        Intent opened = tap(activity, activity.findViewById(R.id.list), 0);
        assertEquals("", opened.getStringExtra("CONTENT"));
        NewsWebViewActivity article = Robolectric.buildActivity(NewsWebViewActivity.class, opened).setup().get();
        // Captured before waiting: the latest dialog is the one the article opened for the fetch.
        Dialog dialog = ShadowDialog.getLatestDialog();

        // assertTrue requires await to report that the dialog closed before it gave up.
        assertTrue(StandInBackend.await(() -> !dialog.isShowing()));
        DbUtil db = new DbUtil(article);
        // The fetched HTML is written back to the row, and the short URL is stored for id "1".
        assertTrue(db.getNewsDetail("1").get("content").contains("<b>evacuation plan</b>"));
        assertEquals("https://short.example/n1", db.getShortURL("1"));
        assertTrue(shown(article).startsWith("<p>Please study the <b>evacuation plan</b>"));
        assertTrue(shown(article).contains("href=\"https://media.example/upload_file/80/2016-09-19_10-11-00_EvacuationPlan.jpg\""));
    }

    @Test
    public void articleUnknownToTheBackendStillDismissesTheDialog() throws Exception {
        news(9999, "Not on the server", "2016-09-19T03:42:00+0700", "");
        // Built by hand with the same extras the list sends. The row exists locally, but
        // StandInBackend has no news 9999.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsWebViewActivity.class)
                .putExtra("CONTENT", "").putExtra("NEWS_ID", "9999").putExtra("TITLE", "Not on the server")
                .putExtra("ATTACHMENT_URI", "").putExtra("DATETIME", "2016-09-19T03:42:00+0700");
        NewsWebViewActivity article = Robolectric.buildActivity(NewsWebViewActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(StandInBackend.await(() -> !dialog.isShowing()));
        // With no answer for 9999, the stored content and the page both stay empty, yet the dialog
        // is still dismissed.
        assertEquals("", new DbUtil(article).getNewsDetail("9999").get("content"));
        assertEquals("", shown(article));
    }
}
