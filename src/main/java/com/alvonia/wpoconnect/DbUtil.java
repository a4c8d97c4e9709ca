/*
 * Reads and writes the app's local SQLite database: key/value settings in config, question and
 * grievance threads in messages, and newsletter and calendar rows. Insert methods store JSON
 * handed in by callers. Read methods turn cursor rows into Message, News, Question and
 * CalendarEvent objects, maps or JSON payloads, and reformat stored 'yyyy-MM-dd'T'HH:mm:ssZ' text
 * for display. Outgoing rows are found by status_sent = 0 and packed into JSON arrays; the update
 * methods that store a message_ID also set status_sent to 1, which drops the row from those
 * queries. Every method shares the db handle opened in the constructor, and some share scratch
 * fields such as format and the last reply's date and type.
 */
package com.alvonia.wpoconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Threads in messages are linked by local ids. A top-level row has parent_id 0, and each reply
 * stores its root's id in parent_id. message_ID is a separate value in its own column, set by
 * insertQuestion, updateMsgID or updateMessageIDmessageSent.
 */
public class DbUtil {

    /**
     * Formatted date of the last reply read by getMessagesDetail, reused as the date of the
     * closing survey entry it appends. When a thread has no replies, the field keeps whatever an
     * earlier call left, or null on a fresh instance.
     */
    private String case_date_closed;
    /**
     * Type of that same last reply, used for the survey entry in the same way and with the same
     * carry-over from earlier calls.
     */
    private String case_type;
    /**
     * Single handle used by every query and write in this class; it is opened once in the
     * constructor and no method here closes it.
     */
    private SQLiteDatabase db;
    /**
     * Row id from the last insertQuestion. If an insert throws, the method returns the value left
     * by an earlier call, or null if there was none.
     */
    private Long insertResult;
    private DataBaseHelper mDbHelper;
    /**
     * Shared scratch formatter that allMessage, getAllCalendarEvents and formatDate each reassign.
     * Because formatDate replaces it with a display pattern, the callers build a fresh parse
     * pattern on each row before using it.
     */
    private SimpleDateFormat format;

    /**
     * Kept for the string resources used in formatDate and getMessagesDetail, and for the content
     * resolver that reads image files in getUnSentMessage.
     */
    Context context;

    public DbUtil(Context context) {
        mDbHelper = new DataBaseHelper(context);

        // The database is opened once here, and the returned handle is then used for writes as
        // well as reads by the rest of the class.
        db = mDbHelper.getReadableDatabase();
        this.context = context;
    }

    /**
     * Returns the value of the config row keyed by PHONE_NUMBER. The row must exist: moveToFirst's
     * result is not checked, so with no match getString runs with no current row and throws.
     */
    public String getPhoneNumber() {
        ContentValues contentValues = new ContentValues();

        String phone_number = "";


        String[] projection = {
                "key",
                "value"
        };

        // Filter results WHERE "key" = 'phone_number'
        String selection = "key= ? ";
        String[] selectionArgs = {WPOConfig.PHONE_NUMBER.toString()};


        Cursor c = db.query(
                "config",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        c.moveToFirst();


        phone_number = c.getString(c.getColumnIndex("value"));


        c.close();
        return phone_number;

    }

    /**
     * Returns the CONTACT_DETAILS value, which insertNewUser stores as JSON text and
     * deleteContactDetail blanks. With no row, the initial empty string comes back.
     */
    public String getContactDetails() {
        ContentValues contentValues = new ContentValues();

        String contact_details = "";


        String[] projection = {
                "key",
                "value"
        };

        // Filter results WHERE "key" = contact details
        String selection = "key= ? ";
        String[] selectionArgs = {WPOConfig.CONTACT_DETAILS.toString()};


        Cursor c = db.query(
                "config",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );


        if (c.moveToFirst()) {

            contact_details = c.getString(c.getColumnIndex("value"));
        }


        c.close();
        return contact_details;

    }

    /**
     * Counts unread incoming messages, meaning rows whose from_me is anything but 1. The count
     * comes from fetching the whole matching result and reading getCount. A NULL from_me fails the
     * <> test, so such rows are not counted.
     */
    public Integer messageNotRead() {
        String countQuery = "SELECT  * FROM messages"
                + " WHERE is_read = 0 AND from_me <> 1";


        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    /**
     * Counts newsletter rows with is_read 0. updateIsReadNews sets every row to 1, which brings
     * this count back to zero.
     */
    public Integer newsNotRead() {
        String countQuery = "SELECT  * FROM newsletter"
                + " WHERE is_read = 0";


        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    /**
     * Builds the chat list of every message not sent by the user, oldest first by local time, with
     * display dates from formatDate.
     */
    public List<Message> allMessage() {

        List<Message> messages = new ArrayList<Message>();

        String[] projection = {
                "id",
                "message",
                "datetime",
                "from_me",
                "type",
                "message_ID",
                "case_id"

        };

        // Filter results WHERE from_me <> 1
        String selection = "from_me<> ? ";
        String[] selectionArgs = {"1"};
        // How you want the results sorted in the resulting Cursor. datetime is stored with an
        // offset like +0700, which strftime reads only with a colon, so one is put in.
        String sortOrder =
                "strftime('%Y-%m-%d %H:%M:%S', substr(datetime, 1, 22) || ':' || substr(datetime, 23), 'localtime') ASC";

        // Worked trace of the sort key: a stored yyyy-MM-ddTHH:mm:ss+0700 value is 24 characters
        // long. substr(1, 22) keeps it up to +07, substr(23) gives 00, and the joined +07:00 lets
        // strftime shift it to local time.
        Cursor c = db.query(
                "messages",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );


        if (c.moveToFirst()) {
            int counter = 0;
            while (!c.isAfterLast()) {
                int id = c.getInt(c.getColumnIndex("id"));
                int message_ID = c.getInt(c.getColumnIndex("message_ID"));
                String case_id = c.getString(c.getColumnIndex("case_id"));
                String message = c.getString(c.getColumnIndex("message"));
                String message_date = c.getString(c.getColumnIndex("datetime"));
                String from_me = c.getString(c.getColumnIndex("from_me"));
                String type = c.getString(c.getColumnIndex("type"));

                // Rebuilt on each row because formatDate, called below, replaces the shared field
                // with a display pattern; reusing it would parse the next row with that pattern.
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                Date newDate = null;

                try {
                    // datetime should match the pattern above. A parse failure is only logged and
                    // leaves newDate null, and the stored text is then shown as it is.
                    newDate = format.parse(message_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // A parsed date becomes a relative label: a weekday, or the localized today or
                // yesterday, followed by HH:mm.
                String date = (newDate == null) ? message_date : formatDate(newDate);


                Message messageObj = new Message();

                messageObj.id = id;
                messageObj.message_ID = message_ID;
                messageObj.title = message;
                messageObj.dateReceived = date;
                // from_me is read as text and turned into an Integer, so a NULL column would make
                // Integer.valueOf throw NumberFormatException.
                messageObj.isMe = Integer.valueOf(from_me);
                messageObj.type = type;
                messageObj.case_id = case_id;

                messages.add(messageObj);
                counter++;

                c.moveToNext();
            }
        }

        c.close();
        return messages;
    }

    /**
     * Marks every message row as read, since there is no where clause; messageNotRead returns zero
     * afterwards.
     */
    public void updateIsRead() {
        ContentValues cv = new ContentValues();
        cv.put("is_read", 1);
        db.update("messages", cv, null, null);
    }

    /**
     * Same write as updateIsRead but on newsletter, which brings newsNotRead to zero.
     */
    public void updateIsReadNews() {
        ContentValues cv = new ContentValues();
        cv.put("is_read", 1);
        db.update("newsletter", cv, null, null);
    }

    /**
     * Fills the body, attachment and short link of one newsletter row. news_id is concatenated
     * into the where clause, so a null becomes the text 'null' and would match only a row holding
     * that text.
     */
    public void updateContentNews(String content, String attachment_uri, Integer news_id, String shortURL) {
        ContentValues cv = new ContentValues();
        cv.put("content", content);
        cv.put("attachment_uri", attachment_uri);
        cv.put("shortURL", shortURL);
        db.update("newsletter", cv, "news_id = '" + news_id + "'", null);
    }

    /**
     * Returns one page of newsletter headers, newest published_date first. offset and limit are
     * joined as 'offset,limit', which SQLite reads as skipping offset rows and returning limit
     * rows: offset 20 and limit 10 give rows 21 to 30.
     */
    public List<News> allNews(String offset, String limit) {

        List<News> news_data = new ArrayList<News>();

        String[] projection = {
                "content",
                "published_date",
                "title",
                "id",
                "news_id"
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                "published_date DESC";

        Cursor c = db.query(
                "newsletter",  // The table to query
                projection,                               // The columns to return
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder,                                 // The sort order
                offset + "," + limit    // to create limit
        );


        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String title = c.getString(c.getColumnIndex("title"));
                String date_received = c.getString(c.getColumnIndex("published_date"));


                // Each row's date is parsed from the stored pattern and shown as dd/MM/yy; on a
                // parse failure the raw text is shown instead.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                Date newDate = null;

                try {
                    newDate = format.parse(date_received);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yy");
                String date = (newDate == null) ? date_received : format1.format(newDate);
                String news_id = c.getString(c.getColumnIndex("news_id"));


                News news = new News();

                news.setTitle(title);
                news.setDateReceived(date);
                // Every item listed here gets an empty thumbnail.
                news.setThumbnail("");
                news.setNewsID(news_id);

                news_data.add(news);


                c.moveToNext();
            }
        }

        c.close();
        return news_data;
    }

    /**
     * Returns the REGISTRATION_TOKEN that saveToken writes, or an empty string when none has been
     * stored.
     */
    public String token() {
        String token = "";


        String[] projection = {
                "value"
        };

        // Filter results WHERE "key" = registration token
        String selection = "key= ? ";
        String[] selectionArgs = {WPOConfig.REGISTRATION_TOKEN.toString()};


        Cursor c = db.query(
                "config",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        if (c.moveToFirst()) {
            token = c.getString(c.getColumnIndex("value"));

        }


        c.close();
        return token;
    }

    /**
     * Returns one newsletter's fields as a map with the keys content, title, attachment_uri and
     * datetime; datetime holds the raw published_date. The row must exist, since moveToFirst is
     * not checked.
     */
    public Map<String, String> getNewsDetail(String news_id) {

        Map<String, String> newsDetail = new HashMap<String, String>();

        String[] projection = {
                "content",
                "news_id",
                "title",
                "attachment_uri",
                "published_date"
        };

        // Filter results WHERE "news_id" = news_id
        String selection = "news_id= ? ";
        String[] selectionArgs = {news_id};


        Cursor c = db.query(
                "newsletter",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );


        c.moveToFirst();

        String content = c.getString(c.getColumnIndex("content"));
        String title = c.getString(c.getColumnIndex("title"));
        String attachment_uri = c.getString(c.getColumnIndex("attachment_uri"));
        String datetime = c.getString(c.getColumnIndex("published_date"));


        // NULL columns become empty strings, so callers can use each map value without a null
        // check.
        if (content == null || content.equals("")) {
            content = "";
        }

        if (title == null || title.equals("")) {
            title = "";
        }

        if (attachment_uri == null || attachment_uri.equals("")) {
            attachment_uri = "";
        }

        if (datetime == null || datetime.equals("")) {
            datetime = "";
        }
        newsDetail.put("content", content);
        newsDetail.put("title", title);
        newsDetail.put("attachment_uri", attachment_uri);
        newsDetail.put("datetime", datetime);

        c.close();
        return newsDetail;
    }

    /**
     * Reports the newest message by datetime text, from either side, as message_ID and from_me
     * strings, with NULL turned into an empty string. At least one message row must exist, because
     * the cursor is read without checking moveToFirst.
     */
    public Map<String, String> getLastMessageID() {
        Map<String, String> message = new HashMap<String, String>();

        String queryString = "SELECT * FROM messages  ORDER BY datetime desc LIMIT 1";

        Cursor cursor = db.rawQuery(queryString, null);
        cursor.moveToFirst();

        String last_id = cursor.getString(cursor.getColumnIndex("message_ID"));
        String from_me = cursor.getString(cursor.getColumnIndex("from_me"));


        if (last_id == null || last_id.equals("")) {
            last_id = "";
        }

        if (from_me == null || from_me.equals("")) {
            from_me = "";
        }

        message.put("message_ID", last_id);
        message.put("from_me", from_me);


        cursor.close();
        return message;
    }

    /**
     * Searches newsletter titles and published_date text for keyword, newest first, with the same
     * 'offset,limit' paging as allNews. The keyword is bound inside %…%, so any % or _ it contains
     * acts as a LIKE wildcard.
     */
    public List<News> searchNews(String keyword, String offset, String limit) {
        List<News> news_data = new ArrayList<News>();

        String like = "%" + keyword + "%";

        String query = " select * from newsletter where " +
                "title like  ? or " +
                "published_date like ?" +
                " ORDER BY published_date DESC" +
                " LIMIT " + offset + "," + limit;

        Cursor cursor = db.rawQuery(query, new String[]{like, like});
        // An empty result needs no check here: moveToFirst fails, isAfterLast is already true, and
        // the list comes back empty.
        cursor.moveToFirst();


        while (!cursor.isAfterLast()) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String date = cursor.getString(cursor.getColumnIndex("published_date"));
            String news_id = cursor.getString(cursor.getColumnIndex("news_id"));

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            Date newDate = null;

            try {
                newDate = format.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yy");
            String date_received = (newDate == null) ? date : format1.format(newDate);

            if (title == null || title.equals("")) {
                title = "";
            }

            if (date == null || date.equals("")) {
                date = "";
            }
            News news = new News();

            news.setTitle(title);
            news.setDateReceived(date_received);
            news.setThumbnail("");
            news.setNewsID(news_id);

            news_data.add(news);

            cursor.moveToNext();
        }


        cursor.close();
        return news_data;
    }

    /**
     * Searches the user's own top-level messages (from_me 1, parent_id 0) of one type whose text
     * contains keyword, newest first, paged like allNews. Each Question carries both message_ID
     * and the local id; the local id is the value getMessagesDetail matches against id and
     * parent_id.
     */
    public List<Question> searchMessage(String keyword, String type, String offset, String limit) {
        List<Question> question_data = new ArrayList<Question>();

        String like = "%" + keyword + "%";

        String query = " select * from messages" +
                " where type = ?" +
                " AND from_me = 1" +
                " AND parent_id = 0" +
                " AND message like  ? " +
                " ORDER BY datetime DESC" +
                " LIMIT " + offset + "," + limit;

        Cursor cursor = db.rawQuery(query, new String[]{type, like});
        cursor.moveToFirst();


        while (!cursor.isAfterLast()) {
            String title = cursor.getString(cursor.getColumnIndex("message"));
            String date = cursor.getString(cursor.getColumnIndex("datetime"));
            String question_id = cursor.getString(cursor.getColumnIndex("message_ID"));
            String id = cursor.getString(cursor.getColumnIndex("id"));

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            Date newDate = null;

            try {
                newDate = format.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yy");
            String date_received = (newDate == null) ? date : format1.format(newDate);

            if (title == null || title.equals("")) {
                title = "";
            }

            if (date == null || date.equals("")) {
                date = "";
            }
            Question question = new Question();

            question.setTitle(title);
            question.setDateReceived(date_received);
            question.setThumbnail("");
            question.setQuestionID(question_id);
            question.setqID(id);

            question_data.add(question);

            cursor.moveToNext();
        }


        cursor.close();
        return question_data;
    }

    /**
     * Returns the FACTORY_ID value from config, or an empty string when it is absent. The key goes
     * into the SQL as a quoted literal, not as a bound argument.
     */
    public String getFactoryCode() {

        String query = "SELECT * FROM config WHERE " +
                "key = '" + WPOConfig.FACTORY_ID.toString() + "'";


        Cursor cursor = db.rawQuery(query, null);
        String factory = "";

        if (cursor.moveToFirst()) {

            factory = cursor.getString(cursor.getColumnIndex("value"));
        }


        cursor.close();
        return factory;
    }

    /**
     * Stores the whole user JSON as text under CONTACT_DETAILS. CONFLICT_REPLACE deletes any row
     * that clashes on a unique key before inserting. SQLite errors are printed and otherwise
     * ignored.
     */
    public void insertNewUser(JSONObject user_data) {
        ContentValues values = new ContentValues();

        values.put("key", WPOConfig.CONTACT_DETAILS.toString());
        values.put("value", user_data.toString());


        try {
            db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException error) {
            error.printStackTrace();
        }

    }

    /**
     * Lists top-level threads of one type for paging, newest datetime first, leaving out rows
     * whose from_me is 9. Unlike searchMessage, it does not require from_me 1. Dates are shown as
     * dd/MM/yy, or as raw text when they can't be parsed.
     */
    public List<Question> allQuestion(String type, String offset, String limit) {
        List<Question> question_data = new ArrayList<Question>();

        String[] projection = {
                "datetime",
                "message",
                "message_ID",
                "id"
        };

        // Filter results WHERE "type" = type AND parent_id = 0
        String selection = "type= ? AND parent_id = ? AND from_me <> 9";
        String[] selectionArgs = {type, "0"};
        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                "datetime DESC";

        Cursor c = db.query(
                "messages",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder,                                 // The sort order
                offset + "," + limit    // to create limit
        );


        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String title = c.getString(c.getColumnIndex("message"));
                String date_received = c.getString(c.getColumnIndex("datetime"));
                String message_id = c.getString(c.getColumnIndex("message_ID"));
                String id = c.getString(c.getColumnIndex("id"));


                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                Date newDate = null;

                try {
                    newDate = format.parse(date_received);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yy");
                String date = (newDate == null) ? date_received : format1.format(newDate);


                Question question = new Question();
                question.setTitle(title);
                question.setDateReceived(date);

                question.setQuestionID(message_id);
                question.setqID(id);


                question_data.add(question);


                c.moveToNext();
            }
        }

        c.close();
        return question_data;
    }

    /**
     * Counts top-level messages of a type, adding a LIKE filter on the text only when
     * keyword_search is non-empty. keyword_search must not be null, since equals is called on it.
     * This count has no from_me condition.
     */
    public int getCountMessage(String type, String keyword_search) {
        String countQuery = "";
        String[] selectionArgs = null;
        String like = "%" + keyword_search + "%";


        if (keyword_search.equals("") == false) {
            countQuery = "SELECT  * FROM messages"
                    + " WHERE type = ? AND message LIKE ? AND parent_id = 0";
            selectionArgs = new String[]{type, like};
        } else {
            countQuery = "SELECT  * FROM messages"
                    + " WHERE type = ? AND parent_id = 0";
            selectionArgs = new String[]{type};
        }

        Cursor cursor = db.rawQuery(countQuery, selectionArgs);
        int cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    /**
     * Counts newsletter rows, filtering on title only when keyword_search is non-empty. With an
     * empty keyword, selectionArgs stays null, which rawQuery accepts for a query without
     * placeholders.
     */
    public int getCountNews(String keyword_search) {
        String countQuery = "";
        String[] selectionArgs = null;
        String like = "%" + keyword_search + "%";


        if (keyword_search.equals("") == false) {
            countQuery = "SELECT  * FROM newsletter"
                    + " WHERE title LIKE ? ";
            selectionArgs = new String[]{like};
        } else {
            countQuery = "SELECT  * FROM newsletter";
        }

        Cursor cursor = db.rawQuery(countQuery, selectionArgs);
        int cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    /**
     * Stores one message or reply from its JSON form and returns the row id. The keys are read in
     * order, and a JSONException stops the reading but not the insert: the row is still written
     * with the values read so far and defaults for the rest. For example, a missing case_id leaves
     * case_id, status_sent and parent_id at 0. flag 0 also reads the identity, the image, the
     * newsletter link and, for grievances, the incident fields.
     */
    public Long insertQuestion(JSONObject json, int flag) {
        ContentValues values = new ContentValues();

        String datetime = "", message_id = "", message = "", type = "";
        Integer from_me = 0, case_id = 0, parent_id = 0, show_identity = 0, is_emergency = 0, status_sent = 0;

        try {
            type = json.getString("type");
            datetime = json.getString("qdate");
            message_id = json.getString("message_id");
            message = json.getString("question");
            from_me = json.getInt("from_me");
            // An empty case_id becomes 0. Any other text must be an integer, or Integer.valueOf
            // throws NumberFormatException, which the JSONException catch does not handle.
            case_id = (json.getString("case_id").equals("")) ? 0 : Integer.valueOf(json.getString("case_id"));

            status_sent = (json.has("status_sent")) ? json.getInt("status_sent") : 0;
            parent_id = (json.getString("parent_id").equals("")) ? 0 : Integer.valueOf(json.getString("parent_id"));

            if (flag == 0) {
                String image_url = "", bitly_newsletter = "", news_title = "";
                // Only the exact text 'Keep my identity anonymous' gives 0; any other value counts
                // as shared. getUnSentMessage maps 0 back to the same text.
                show_identity = (json.getString("identity").equals("Keep my identity anonymous")) ? 0 : 1;
                image_url = json.getString("image_url");
                bitly_newsletter = (json.has("shortURL")) ? json.getString("shortURL") : "";
                news_title = (json.has("newsTitle")) ? json.getString("newsTitle") : "";

                // The link is kept only when both parts are non-empty, stored as 'title|url'.
                // getUnSentMessage splits at the first | to get them back.
                if (!(bitly_newsletter.equals("") || news_title.equals(""))) {
                    String str_bitly = news_title + "|" + bitly_newsletter;
                    values.put("bitly", str_bitly);
                }
                values.put("show_identity", show_identity);
                values.put("image_url", image_url);

                if (type.equals("grievance")) {
                    String date_incident = "", location_incident = "";
                    date_incident = json.getString("datetime_incident");
                    location_incident = json.getString("location_incident");
                    is_emergency = json.getInt("is_emergency");

                    values.put("date_time_incident", date_incident);
                    values.put("location_incident", location_incident);
                    values.put("is_emergency", is_emergency);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The common columns are put after the try, so they are written even when parsing stopped
        // early. is_read starts at 0 for every inserted row.
        values.put("datetime", datetime);
        values.put("message_ID", message_id);
        values.put("message", message);
        values.put("is_read", 0);
        values.put("from_me", from_me);
        values.put("type", type);
        values.put("case_id", case_id);
        values.put("parent_id", parent_id);
        values.put("status_sent", status_sent);

        try {
            // With CONFLICT_REPLACE, a row that clashes on a unique key is removed first and this
            // one is inserted in its place.
            insertResult = db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException error) {
            error.printStackTrace();
        }


        return insertResult;

    }

    /**
     * Builds a thread view for the local id message_id: the root row first, then its replies
     * oldest first, then a closing survey entry when the root's case_status is 9. The root is
     * added only when msg_type is 'question' or 'grievance'; it gets is_me 3 and its raw datetime,
     * while replies get formatDate labels.
     */
    public List<Message> getMessagesDetail(Context context, String message_id, String msg_type) {
        List<Message> all_messages = null;
        Message obj;
        Cursor cursor_child, cursor_parent;

        String query_child = "SELECT  * FROM messages"
                + " WHERE  parent_id = ?"
                + " AND from_me <> 9 "
                + " ORDER BY strftime('%Y-%m-%d %H:%M:%S',substr(datetime, 1, 22) || ':' || substr(datetime, 23), 'localtime') ASC";

        // Replies are found by parent_id and exclude from_me 9. They are ordered with the same
        // offset-to-local-time sort key as allMessage.
        cursor_child = db.rawQuery(query_child, new String[]{message_id});

        int total = cursor_child.getCount();

        int counter = 1;
        all_messages = new ArrayList<Message>();

        String query_parent = "SELECT  * FROM messages"
                + " WHERE id = ?";

        cursor_parent = db.rawQuery(query_parent, new String[]{message_id});

        String message, date_time, type;
        Integer is_me;

        if (cursor_parent.getCount() > 0) {
            String show_identity = "";


            cursor_parent.moveToFirst();
            message = cursor_parent.getString(cursor_parent.getColumnIndex("message"));
            date_time = cursor_parent.getString(cursor_parent.getColumnIndex("datetime"));
            is_me = cursor_parent.getInt(cursor_parent.getColumnIndex("from_me"));
            type = cursor_parent.getString(cursor_parent.getColumnIndex("type"));
            // The stored 0 or 1 flag becomes the localized keep_identity or share_identity text.
            show_identity = (cursor_parent.getInt(cursor_parent.getColumnIndex("show_identity")) == 0) ? context.getResources().getString(R.string.keep_identity) : context.getResources().getString(R.string.share_identity);
            String attachment = cursor_parent.getString(cursor_parent.getColumnIndex("image_url"));
            String case_id = cursor_parent.getString(cursor_parent.getColumnIndex("case_id"));


            if (msg_type.equals("question")) {
                obj = new Message(message, date_time, 3, type, show_identity, attachment, case_id);
                all_messages.add(obj);
            } else if (msg_type.equals("grievance")) {
                String date_incident = cursor_parent.getString(cursor_parent.getColumnIndex("date_time_incident"));
                // The incident time is reformatted with the full month name, as dd MMMM yyyy
                // HH:mm. NULL becomes an empty string, and an unparsable value stays as stored.
                SimpleDateFormat format_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                if (date_incident != null) {
                    try {
                        Date newDate = format_.parse(date_incident);
                        date_incident = new SimpleDateFormat("dd MMMM yyyy HH:mm").format(newDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    date_incident = "";
                }
                String location_incident = cursor_parent.getString(cursor_parent.getColumnIndex("location_incident"));
                obj = new Message(message, date_time, 3, type, show_identity, attachment, case_id, date_incident, location_incident);
                all_messages.add(obj);
            }


        }
        if (cursor_child.getCount() > 0) {
            cursor_child.moveToFirst();

            while (!cursor_child.isAfterLast()) {


                Integer id = cursor_child.getInt(cursor_child.getColumnIndex("id"));
                message = cursor_child.getString(cursor_child.getColumnIndex("message"));
                date_time = cursor_child.getString(cursor_child.getColumnIndex("datetime"));

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                Date newDate = null;

                try {
                    newDate = format.parse(date_time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String date = (newDate == null) ? date_time : formatDate(newDate);

                is_me = cursor_child.getInt(cursor_child.getColumnIndex("from_me"));

                type = cursor_child.getString(cursor_child.getColumnIndex("type"));

                obj = new Message(message, date, is_me, type, id);
                all_messages.add(obj);
                // Each reply overwrites these fields, so after the loop they hold the newest
                // reply's date and type for the survey entry.
                case_date_closed = date;
                case_type = type;

                counter++;
                cursor_child.moveToNext();
            }


        }
        // Reads the root's id from cursor_parent, so the root row must exist: with no root, the
        // cursor has no current row and getInt throws. Passing 1 asks showSurvey only whether
        // case_status is 9, whether or not the case has been rated.
        if (showSurvey(String.valueOf(cursor_parent.getInt(cursor_parent.getColumnIndex("id"))), 1)) {
            String survey_msg = context.getResources().getString(R.string.question_closed);
            Message surver_obj = new Message(survey_msg, case_date_closed, 0, case_type, 0);
            all_messages.add(surver_obj);
        }

        cursor_child.close();
        cursor_parent.close();
        return all_messages;
    }

    /**
     * Sets case_id on every row with the given message_ID and returns how many rows changed, which
     * is 0 when none match.
     */
    public int updateCaseID(String case_id, String message_id) {
        ContentValues cv = new ContentValues();
        cv.put("case_id", case_id);
        int updateCaseID = db.update("messages", cv, "message_ID = ?  ", new String[]{message_id});
        return updateCaseID;
    }

    /**
     * Returns true when message_id names a top-level row that still has at least one reply with
     * status_sent 0. A reply, an unknown id or a thread without pending replies gives false. Only
     * the first row with that message_ID is checked.
     */
    public Boolean messageNotSent(String message_id) {
        Boolean result = false;

        String[] projection = {
                "id", "parent_id"
        };

        String selection = "message_ID= ?";
        String[] selectionArgs = {message_id};
        Cursor c = db.query(
                "messages",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                      // The sort order
        );

        if (c.getCount() > 0) {
            c.moveToFirst();

            int parent_id = c.getInt(c.getColumnIndex("parent_id"));

            String id = c.getString(c.getColumnIndex("id"));

            if (parent_id == 0) {
                result = (checkStatusSent(id)) ? true : false;
            }
        }

        c.close();
        return result;
    }

    /**
     * Sets case_status on every row with that case_id and returns how many changed. showSurvey
     * reads this column on the root row, where the value 9 makes it return true.
     */
    public int updateCaseStatus(String case_id, String case_status) {
        ContentValues cv = new ContentValues();
        cv.put("case_status", case_status);
        int updateCaseID = db.update("messages", cv, "case_id = ?  ", new String[]{case_id});
        return updateCaseID;
    }

    /**
     * Resolves a message_ID to its thread's root local id. A top-level row gives its own id and a
     * reply gives its parent_id: a reply with id 15 and parent_id 7 gives 7. Returns 0 when
     * nothing matches; getParentID computes the same value.
     */
    public int getIDbyMessageID(String message_id) {
        int id = 0;

        String[] projection = {
                "id", "parent_id"
        };

        String selection = "message_ID= ?";
        String[] selectionArgs = {message_id};
        Cursor c = db.query(
                "messages",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                      // The sort order
        );

        if (c.getCount() > 0) {
            c.moveToFirst();

            int msg_id = c.getInt(c.getColumnIndex("id"));

            int parent_id = c.getInt(c.getColumnIndex("parent_id"));

            id = (parent_id == 0) ? msg_id : parent_id;
        }

        c.close();
        return id;
    }

    /**
     * Returns the departments stored as JSON array text under DEPARTMENT, with an empty string
     * first for the default choice. With no row, or text that isn't a JSON array, the list is
     * empty, because the parse throws before the first add.
     */
    public List<String> getDepartment() {
        List<String> list = new ArrayList<String>();

        String[] projection = {
                "value"
        };

        // Filter results WHERE "key" = department
        String selection = "key= ?";
        String[] selectionArgs = {WPOConfig.DEPARTMENT.toString()};
        Cursor c = db.query(
                "config",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                      // The sort order
        );

        if (c.getCount() > 0) {
            c.moveToFirst();

            String all_department = c.getString(c.getColumnIndex("value"));

            try {
                JSONArray departments = new JSONArray(all_department);
                list.add(""); //for default selection
                for (int i = 0; i < departments.length(); i++) {
                    list.add(departments.get(i).toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        c.close();
        return list;
    }

    /**
     * Returns the case_id of the first row with that message_ID as text. It gives an empty string
     * when no row matches, and null when the column is NULL.
     */
    public String getCaseID(String message_id) {
        String id = "";

        String[] projection = {
                "case_id"
        };

        String selection = "message_ID= ?";
        String[] selectionArgs = {message_id};
        Cursor c = db.query(
                "messages",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                      // The sort order
        );

        if (c.getCount() > 0) {
            c.moveToFirst();

            id = c.getString(c.getColumnIndex("case_id"));

        }

        c.close();
        return id;
    }

    /**
     * Checks the root row whose local id is parent_id. Mode 0 is true when case_status is 9 and
     * is_rated is 0; mode 1 is true when case_status is 9, whatever is_rated holds. Any other
     * mode, or no such row, gives false.
     */
    public Boolean showSurvey(String parent_id, int forLastMessage) {

        boolean result = false;
        String[] projection = {
                "case_status",
                "is_rated"
        };

        // Filter results WHERE "id" = parent_id
        String selection = "id= ?";
        String[] selectionArgs = {parent_id};


        Cursor c = db.query(
                "messages",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );


        if (c.getCount() > 0) {
            c.moveToFirst();

            int case_status = c.getInt(c.getColumnIndex("case_status"));
            int is_rated = c.getInt(c.getColumnIndex("is_rated"));

            switch (forLastMessage) {
                case 0:
                    result = (case_status == 9 && is_rated == 0) ? true : false;
                    break;
                case 1:
                    result = (case_status == 9) ? true : false;
                    break;
            }


        }


        c.close();
        return result;

    }

    /**
     * Sets is_rated on the root row, after which showSurvey in mode 0 returns false for that
     * thread.
     */
    public void updateIsRated(String parent_id) {
        ContentValues values = new ContentValues();

        values.put("is_rated", 1);


        try {
            db.update("messages", values, "id = ? ", new String[]{parent_id});
        } catch (SQLiteException error) {
            error.printStackTrace();
        }
    }

    /**
     * Stores the language under LANGUAGE, replacing an existing row on a unique key clash. Returns
     * false only when SQLite throws.
     */
    public boolean insertLanguage(String language) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", WPOConfig.LANGUAGE.toString());
        contentValues.put("value", language);

        boolean result;
        try {
            db.insertWithOnConflict("config", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        } catch (SQLiteException error) {
            error.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Stores message_ID and sets status_sent to 1 on the row with local id id. This removes the
     * row from the status_sent = 0 queries in getUnSentMessage and getUnsentChild.
     */
    public void updateMessageIDmessageSent(String id, String message_id) {
        ContentValues values = new ContentValues();

        values.put("message_ID", message_id);
        values.put("status_sent", 1);

        try {
            db.update("messages", values, "id = ? ", new String[]{id});
        } catch (SQLiteException error) {
            error.printStackTrace();
        }
    }

    /**
     * Removes the rows themselves, unlike deleteNewsletterContent, which keeps the rows and blanks
     * only their content.
     */
    public void deleteNewsletter() {
        // No where clause, so every newsletter row is deleted.
        db.delete("newsletter", null, null);
    }

    /**
     * Turns a date into a relative label. days_diff counts whole 24-hour periods between now and
     * the date, truncated. 50 hours ago gives 2 and a weekday with time, as 'EEEE, HH:mm'; 30
     * hours ago gives 1 and the yesterday label. Each branch also replaces the shared format
     * field.
     */
    private String formatDate(Date newDate) {
        Calendar today = Calendar.getInstance();
        Calendar thatDay = Calendar.getInstance();
        thatDay.setTime(newDate);

        long days_diff = (today.getTimeInMillis() - thatDay.getTimeInMillis()) / (24 * 60 * 60 * 1000);

        String date;

        if (days_diff >= 2) {
            format = new SimpleDateFormat("EEEE, HH:mm");
            date = format.format(newDate);
        } else if (days_diff >= 1) {
            format = new SimpleDateFormat("HH:mm");
            date = format.format(newDate);
            date = context.getResources().getString(R.string.yesterday) + ", " + date;
        } else {
            // Under 24 hours apart, only the day of the month is compared: 20:00 seen at 01:00 the
            // next day is labelled yesterday. A future date gives a negative days_diff and also
            // lands in this branch.
            boolean sameDay = today.get(Calendar.DAY_OF_MONTH) == thatDay.get(Calendar.DAY_OF_MONTH);
            if (!sameDay) {
                format = new SimpleDateFormat("HH:mm");
                date = format.format(newDate);
                date = context.getResources().getString(R.string.yesterday) + ", " + date;
            } else {
                format = new SimpleDateFormat("HH:mm");
                date = format.format(newDate);
                date = context.getResources().getString(R.string.today) + ", " + date;
            }
        }

        return date;
    }

    // Returns true if any child of the given parent has not been sent yet
    private Boolean checkStatusSent(String parent_id) {

        // Goes through the replies whose parent_id is parent_id and stops at the first one with
        // status_sent 0. The cursor is closed before each of the three returns.
        String[] projection = {
                "status_sent"
        };

        String selection = "parent_id= ?";
        String[] selectionArgs = {parent_id};

        Cursor c = db.query(
                "messages",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                      // The sort order
        );

        if (c.getCount() > 0) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                int status = c.getInt(c.getColumnIndex("status_sent"));

                if (status == 0) {
                    c.close();
                    return true;
                }
                c.moveToNext();
            }

            c.close();
            return false;

        }

        c.close();
        return false;
    }


    /**
     * Builds the send payload for the row with local id id, adding the stored phone number and
     * factory code. The row must exist, since moveToFirst is not checked. from_me is written as 1
     * whatever the stored value, and case_id as an integer.
     */
    public JSONObject getMessageChild(String id) {

        String query_child = "SELECT  * FROM messages"
                + " WHERE  id = ?";


        Cursor c = db.rawQuery(query_child, new String[]{id});
        c.moveToFirst();

        // getPhoneNumber throws when no PHONE_NUMBER row exists, so that setting has to be stored
        // before this call.
        String contactfrom = getPhoneNumber();
        String question = c.getString(c.getColumnIndex("message"));
        String qdate = c.getString(c.getColumnIndex("datetime"));
        int from_me = c.getInt(c.getColumnIndex("from_me"));
        int case_id = c.getInt(c.getColumnIndex("case_id"));
        int parent_id = c.getInt(c.getColumnIndex("parent_id"));

        String factory = getFactoryCode();
        String type = c.getString(c.getColumnIndex("type"));
        String message_id = c.getString(c.getColumnIndex("message_ID"));

        JSONObject json = new JSONObject();
        try {


            json.put("contactfrom", contactfrom);
            json.put("qdate", qdate);
            json.put("question", question);
            json.put("factory", factory);
            json.put("type", type);
            json.put("case_id", case_id);
            json.put("from_me", 1);
            json.put("message_id", message_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        c.close();
        return json;
    }

    /**
     * Returns the thread root's local id for a message_ID: the row's parent_id, or its own id when
     * parent_id is 0. Returns 0 when no row matches.
     */
    public int getParentID(String message_id) {
        int parent_id = 0;

        String[] projection = {
                "id", "parent_id"
        };

        String selection = "message_ID= ?";
        String[] selectionArgs = {message_id};
        Cursor c = db.query(
                "messages",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                      // The sort order
        );

        if (c.getCount() > 0) {
            c.moveToFirst();


            parent_id = c.getInt(c.getColumnIndex("parent_id"));

            if (parent_id == 0) {
                parent_id = c.getInt(c.getColumnIndex("id"));
            }
        }

        c.close();
        return parent_id;
    }

    /**
     * Lists calendar entries whose status isn't 9, ordered by start_date text. The array is sized
     * from getCount and filled in cursor order, so every slot holds an event. start_date is passed
     * on exactly as stored.
     */
    public CalendarEvent[] getAllCalendarEvents() {

        String[] projection = {
                "title",
                "start_date"
        };

        // Filter results WHERE status <> 9
        String selection = "status<> ? ";
        String[] selectionArgs = {"9"};
        // How you want the results sorted in the resulting Cursor
        String sortOrder = "start_date";

        Cursor c = db.query(
                "calendar",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );

        CalendarEvent[] calendarEvents = new CalendarEvent[c.getCount()];


        if (c.moveToFirst()) {
            int counter = 0;
            while (!c.isAfterLast()) {
                String title = c.getString(c.getColumnIndex("title"));
                String start_date = c.getString(c.getColumnIndex("start_date"));


                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                Date newDate = null;

                try {
                    newDate = format.parse(start_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String date = (newDate == null) ? start_date : formatDate(newDate);


                CalendarEvent calendarObj = new CalendarEvent();

                calendarObj.title = title;
                calendarObj.start_date = start_date;
                calendarEvents[counter] = calendarObj;

                counter++;

                c.moveToNext();
            }
        }

        c.close();
        return calendarEvents;
    }

    /**
     * Returns the shortURL of one newsletter row: an empty string when the row is absent, and null
     * when the column is NULL.
     */
    public String getShortURL(String news_id) {
        String[] projection = {
                "shortURL"
        };
        String shortURL = "";

        String selection = "news_id = ? ";
        String[] selectionArgs = {news_id};
        Cursor c = db.query(
                "newsletter",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                      // The sort order
        );

        if (c.getCount() > 0) {
            c.moveToFirst();
            shortURL = c.getString(c.getColumnIndex("shortURL"));
        }

        c.close();
        return shortURL;
    }

    /**
     * Blanks content in every newsletter row but keeps the rows. getNewsDetail then returns empty
     * content until updateContentNews fills it again.
     */
    public void deleteNewsletterContent() {
        ContentValues cv = new ContentValues();
        cv.put("content", "");
        db.update("newsletter", cv, null, null);

    }

    /**
     * Writes an empty value under CONTACT_DETAILS instead of deleting the row, so
     * getContactDetails returns the same empty string as when no row exists.
     */
    public void deleteContactDetail() {
        ContentValues values = new ContentValues();

        values.put("key", WPOConfig.CONTACT_DETAILS.toString());
        values.put("value", "");

        try {
            db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException error) {
            error.printStackTrace();
        }

    }

    /**
     * Finds the lowest-id row of a case not sent by the user and returns a Message holding its
     * local id and message_ID. Returns null when the case has no such row.
     */
    public Message getMessageByCaseID(String case_id) {
        Message message = null;
        String query = "SELECT  * FROM messages"
                + " WHERE  case_id = ?"
                + " AND from_me != '1' ORDER BY id LIMIT 1";


        Cursor c = db.rawQuery(query, new String[]{case_id});

        if (c.getCount() > 0) {
            c.moveToFirst();
            Integer questionID = c.getInt(c.getColumnIndex("id"));
            Integer messageID = c.getInt(c.getColumnIndex("message_ID"));
            message = new Message(questionID, messageID);

        }

        c.close();
        return message;
    }

    /**
     * Upserts each entry of the calendars array. A JSONException, such as a missing key, ends the
     * loop and keeps the entries already written; a SQLiteException skips only that one entry.
     */
    public void insertIntoCalendar(JSONObject allCalendar) {

        try {
            JSONArray calendarArr = allCalendar.getJSONArray("calendars");
            for (int i = 0; i < calendarArr.length(); i++) {
                JSONObject obj = calendarArr.getJSONObject(i);
                int ID = obj.getInt("ID");
                String title = obj.getString("title");
                String location = obj.getString("location");
                String startdate = obj.getString("startdate");
                String enddate = obj.getString("enddate");
                int calendar_status = obj.getInt("status");

                ContentValues values = new ContentValues();

                values.put("calendar_id", ID);
                values.put("title", title);
                values.put("location", location);
                values.put("start_date", startdate);
                values.put("end_date", enddate);
                values.put("status", calendar_status);

                try {
                    db.insertWithOnConflict("calendar", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (SQLiteException error) {
                    error.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one newsletter row from fixed literal values. Its is_read is 1, so it adds nothing to
     * newsNotRead. A repeat call replaces the row if a unique key clashes; otherwise it adds
     * another copy.
     */
    public void insertOneNewsLetter() {
        ContentValues values = new ContentValues();
        values.put("title", "Company Evacuation Plan");
        values.put("published_date", "2016-09-19T03:42:00+07:00");
        values.put("is_read", "1");
        values.put("news_id", "2");
        values.put("summary", "Company Evacuation Plan");
        values.put("attachment_uri", "https://media.example/upload_file/80/2016-09-19_10-11-00_EvacuationPlan.jpg");
        values.put("shortURL", "http://bit.ly/2d9ts2U");

        try {
            db.insertWithOnConflict("newsletter", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException error) {
            error.printStackTrace();
        }

    }

    /**
     * Stores the given string under PASSWORD exactly as it is, and returns false only when SQLite
     * throws. getPassword reads the value back.
     */
    public Boolean savePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("key", WPOConfig.PASSWORD.toString());
        values.put("value", password);


        Boolean result;
        try {
            db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        } catch (SQLiteException error) {
            error.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns the PASSWORD value, or an empty string when no row exists. The key is a quoted
     * literal in the SQL.
     */
    public String getPassword() {

        String query = "SELECT  * FROM config"
                + " WHERE  key = '" + WPOConfig.PASSWORD.toString() + "'";


        Cursor c = db.rawQuery(query, null);
        String password;

        if (c.getCount() > 0) {
            c.moveToFirst();
            password = c.getString(c.getColumnIndex("value"));
        } else {
            password = "";
        }

        c.close();
        return password;
    }

    /**
     * Returns the LANGUAGE value or an empty string, the same result as getCurrentLanguage, which
     * binds the key instead.
     */
    public String getLanguage() {

        String query = "SELECT  * FROM config"
                + " WHERE key = '" + WPOConfig.LANGUAGE.toString() + "'";


        Cursor c = db.rawQuery(query, null);
        String language;

        if (c.getCount() > 0) {
            c.moveToFirst();
            language = c.getString(c.getColumnIndex("value"));
        } else {
            language = "";
        }

        c.close();
        return language;
    }

    /**
     * Packs each unsent top-level question or grievance written by the user into a JSON object for
     * sending. factory and contactfrom are read once before the loop, so the PHONE_NUMBER row must
     * exist for getPhoneNumber. Grievances carry the text under description, plus the incident
     * fields. Questions use question and may add newsTitle and shortURL. Each object's id is the
     * local row id, to be paired with the returned message_ID.
     */
    public JSONArray getUnSentMessage() {
        String question, contactfrom, factory, type, identity, image_str, image, bitly_news, bitly_url, bitly_title;
        int key;
        JSONArray all_message = new JSONArray();

        String query = "SELECT  * FROM messages"
                + " WHERE  status_sent = 0"
                + " AND parent_id = 0"
                + " AND from_me = 1"
                + " AND (type = 'question'"
                + " OR type = 'grievance')";


        Cursor c = db.rawQuery(query, null);

        factory = getFactoryCode();
        contactfrom = getPhoneNumber();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {

                JSONObject json = new JSONObject();


                String datetime = c.getString(c.getColumnIndex("datetime"));
                question = c.getString(c.getColumnIndex("message"));
                image = c.getString(c.getColumnIndex("image_url"));
                identity = (c.getInt(c.getColumnIndex("show_identity")) == 0) ? "Keep my identity anonymous" : "Share my identity";
                key = c.getInt(c.getColumnIndex("id"));
                image_str = "";
                type = c.getString(c.getColumnIndex("type"));
                bitly_news = c.getString(c.getColumnIndex("bitly"));

                // image_url is taken as a file path. An empty path names no existing file, so the
                // image stays an empty string.
                File file = new File(image);

                if (file.exists()) {
                    Uri uriFromPath = Uri.fromFile(file);
                    Bitmap bitmap = null;
                    // The stream is closed by try-with-resources. An IOException or
                    // OutOfMemoryError is printed, and the loop goes on to the next step.
                    try (InputStream stream = context.getContentResolver().openInputStream(uriFromPath)) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    try {
                        // When decoding fails, bitmap is null and this call throws
                        // NullPointerException. That exception is caught, so the message still
                        // goes out with image "". getStringImage picks the size from the source's
                        // orientation.
                        image_str = getStringImage(bitmap);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }


                // The query admits only 'question' and 'grievance', so every row takes one of
                // these two branches.
                if (type.equals("grievance")) {
                    String datetime_incident = c.getString(c.getColumnIndex("date_time_incident"));
                    String location = c.getString(c.getColumnIndex("location_incident"));
                    int is_emergency = c.getInt(c.getColumnIndex("is_emergency"));

                    try {
                        json.put("contactfrom", contactfrom);
                        json.put("qdate", datetime);
                        json.put("description", question);
                        json.put("factory", factory);
                        json.put("image", image_str);
                        json.put("identity", identity);
                        json.put("type", type);
                        json.put("datetime_incident", datetime_incident);
                        json.put("location_incident", location);
                        json.put("is_emergency", is_emergency);
                        json.put("id", key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (bitly_news != null) {
                            String str_bitly = bitly_news;
                            // bitly holds the 'title|url' form that insertQuestion writes. With a
                            // limit of 2, only the first | splits, so any later | stays in
                            // parts[1].
                            String[] parts = str_bitly.split("\\|", 2);
                            bitly_url = parts[1];
                            bitly_title = parts[0];
                            json.put("newsTitle", bitly_title);
                            json.put("shortURL", bitly_url);
                        }
                        json.put("contactfrom", contactfrom);
                        json.put("qdate", datetime);
                        json.put("question", question);
                        json.put("factory", factory);
                        json.put("image", image_str);
                        json.put("identity", identity);
                        json.put("type", type);
                        json.put("id", key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                all_message.put(json);
                c.moveToNext();
            }
        }
        c.close();
        return all_message;

    }

    /**
     * Packs each unsent reply written by the user into a JSON object, but only when its root row
     * of the same type has a nonzero case_id. Other replies are skipped and stay unsent for a
     * later call. qdate is the current time, not the stored datetime, and message_id is sent as
     * '0'.
     */
    public JSONArray getUnsentChild() {
        int id;
        JSONArray all_message = new JSONArray();

        String query = "SELECT  * FROM messages"
                + " WHERE  status_sent = 0"
                + " AND parent_id <> 0"
                + " AND from_me = 1"
                + " AND (type = 'question'"
                + " OR type = 'grievance')";


        Cursor c = db.rawQuery(query, null);

        String factory = getFactoryCode();
        String contactfrom = getPhoneNumber();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {

                JSONObject json = new JSONObject();

                // id is the root's local id. It is concatenated into the parent query as a number,
                // while type is bound as an argument.
                id = c.getInt(c.getColumnIndex("parent_id"));
                String message = c.getString(c.getColumnIndex("message"));
                String type = c.getString(c.getColumnIndex("type"));
                String parent_id = c.getString(c.getColumnIndex("parent_id"));
                Calendar calender = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                // Formatted with the same pattern the rest of the class parses, so sent and stored
                // dates share one form.
                String currentDateTimeString = df.format(calender.getTime());

                //second query to get the parent
                String query_parent = "SELECT  * FROM messages"
                        + " WHERE  id = " + id
                        + " AND type = ?";
                Cursor cursor = db.rawQuery(query_parent, new String[]{type});

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        int case_id = cursor.getInt(cursor.getColumnIndex("case_id"));
                        if (case_id != 0) {

                            try {
                                json.put("contactfrom", contactfrom);
                                json.put("qdate", currentDateTimeString);
                                json.put("question", message);
                                json.put("factory", factory);
                                json.put("type", type);

                                json.put("case_id", case_id);
                                json.put("from_me", 1);
                                json.put("parent_id", parent_id);
                                json.put("message_id", "0");
                                // id carries the reply's own local id, the row that gets the returned id.
                                json.put("id", c.getInt(c.getColumnIndex("id")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            all_message.put(json);

                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                c.moveToNext();
            }
        }

        c.close();
        return all_message;

    }

    /**
     * Same write as updateMessageIDmessageSent, but the int id is placed directly in the where
     * clause.
     */
    public void updateMsgID(int id, String messageID) {

        ContentValues cv = new ContentValues();
        cv.put("message_ID", messageID);
        cv.put("status_sent", 1);
        db.update("messages", cv, "id = " + id, null);
    }

    /**
     * Scales the bitmap to a fixed size, compresses it as JPEG at quality 50 and returns Base64
     * text, which Base64.DEFAULT wraps into lines. Sizes are width by height: a 3000 by 2000 image
     * is landscape and becomes 800 by 600, and a 1000 by 3000 image becomes 600 by 800, so the
     * aspect ratio changes.
     */
    public String getStringImage(Bitmap bmp) {
        int bmWidth = bmp.getWidth();
        int bmHeight = bmp.getHeight();
        int ivWidth = 200;

        int newWidth, newHeight;
        if (bmHeight > bmWidth)  //portrait
        {
            newHeight = 800;
            newWidth = 600;
        } else if (bmHeight == bmWidth)  //square
        {
            newHeight = 600;
            newWidth = 600;
        } else  //landscape
        {
            newHeight = 600;
            newWidth = 800;
        }

        ivWidth = (int) Math.floor((double) bmHeight * ((double) ivWidth / (double) bmWidth));
        Bitmap newbitMap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        newbitMap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] byteArrayImage = baos.toByteArray();

        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Returns the LANGUAGE value through a bound query, or an empty string when none has been
     * stored.
     */
    public String getCurrentLanguage() {
        ContentValues contentValues = new ContentValues();

        String curLanguage = "";


        String[] projection = {
                "key",
                "value"
        };

        // Filter results WHERE "key" = language
        String selection = "key= ? ";
        String[] selectionArgs = {WPOConfig.LANGUAGE.toString()};


        Cursor c = db.query(
                "config",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );


        if (c.moveToFirst()) {
            curLanguage = c.getString(c.getColumnIndex("value"));
        }


        c.close();
        return curLanguage;
    }

    /**
     * Stores arr_data as given under EMERGENCY_NUMBER, replacing on a unique key clash. SQLite
     * errors are printed and otherwise ignored.
     */
    public void insertEmergencyNumber(String arr_data) {
        ContentValues values = new ContentValues();

        values.put("key", WPOConfig.EMERGENCY_NUMBER.toString());
        values.put("value", arr_data);


        try {
            db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException error) {
            error.printStackTrace();
        }

    }

    /**
     * Returns the EMERGENCY_NUMBER text, or an empty string when it is absent.
     */
    public String getEmergencyNumber() {
        String emergency_number = "";

        String[] projection = {
                "key",
                "value"
        };

        // Filter results WHERE "key" = emergency number
        String selection = "key= ? ";
        String[] selectionArgs = {WPOConfig.EMERGENCY_NUMBER.toString()};


        Cursor c = db.query(
                "config",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );


        if (c.moveToFirst()) {
            emergency_number = c.getString(c.getColumnIndex("value"));
        }


        c.close();
        return emergency_number;

    }

    /**
     * Returns CHANNEL_ID as an int, and 1 when saveToken has not stored one.
     */
    public int getChannel() {
        int channel = 1;

        String[] projection = {
                "key",
                "value"
        };

        // Filter results WHERE "key" = channel id
        String selection = "key= ? ";
        String[] selectionArgs = {WPOConfig.CHANNEL_ID.toString()};


        Cursor c = db.query(
                "config",  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );


        if (c.moveToFirst()) {
            channel = c.getInt(c.getColumnIndex("value"));
        }


        c.close();
        return channel;

    }

    /**
     * Saves the token and the channel only for a non-empty token. The second row reuses the same
     * ContentValues with key and value overwritten. The two inserts run separately, and SQLite
     * errors aren't caught here, so a throw on the second leaves the token saved without the
     * channel.
     */
    public void saveToken(String token, int channel_id) {
        if (!((token == null) || token.equals("") || (token.isEmpty()))) {
            ContentValues values = new ContentValues();

            values.put("key", WPOConfig.REGISTRATION_TOKEN.toString());
            values.put("value", token);


            db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values.put("key", WPOConfig.CHANNEL_ID.toString());
            // channel_id is stored as an integer value, which getChannel reads back with getInt.
            values.put("value", channel_id);

            db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

}
