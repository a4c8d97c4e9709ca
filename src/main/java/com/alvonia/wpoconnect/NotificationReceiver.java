package com.alvonia.wpoconnect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and shows one pushed message (the JSON of the push's "message" entry, or one entry of a
 * sync answer). "type" picks what it is: question or grievance (an answer in a thread), news,
 * event (calendar events) or emergency (the factory's emergency numbers). README.md lists the
 * fields. A message with a missing field is dropped before anything is stored. As the receiver of
 * Pushy's "pushy.me" broadcast, it takes the push's "message" extra.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private Context context;
    private DbUtil dbUtil;
    private SQLiteDatabase db;

    public NotificationReceiver() {
    }

    public NotificationReceiver(Context context) {
        this.context = context;
        dbUtil = new DbUtil(context);
        db = new DataBaseHelper(context).getWritableDatabase();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Malformed JSON, or no "message" extra, drops the message as MyFirebaseMessagingService does.
            new NotificationReceiver(context).processData(new JSONObject(intent.getStringExtra("message")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void processData(JSONObject data) {
        try {
            String type = data.getString("type");
            // The same message can come by push and again by the sync: one already stored as
            // received (same type and message_id) is left alone.
            if (DatabaseUtils.queryNumEntries(db, "messages", "type = ? AND message_ID = ? AND from_me != 1",
                    new String[]{type, data.optString("message_id")}) > 0) {
                return;
            }

            if (type.equals("question") || type.equals("grievance")) {
                // question_id is the server id of a message in the thread; the thread's first
                // message becomes the parent of the answer.
                String question_id = data.getString("question_id");
                String case_id = data.getString("case_id");
                String case_status = data.getString("case_status");
                JSONObject row = inboxRow(type, data.getString("datetime"), data.getString("message_id"),
                        data.getString("message"), data.optInt("from_me"), case_id, dbUtil.getIDbyMessageID(question_id));

                dbUtil.updateCaseID(case_id, question_id);
                // Replies written while the thread had no case id go out now.
                new MessageUtil(context).checkUnSentMessage(question_id);
                showInInbox(row, 2, InboxActivity.class);
                // 9 closes the case: the thread then shows its survey.
                dbUtil.updateCaseStatus(case_id, case_status);

            } else if (type.equals("news")) {
                // The inbox row's message_ID is the newsletter id of its link.
                JSONObject row = inboxRow(type, data.getString("datetime"), data.getString("message_id"),
                        data.getString("title"), 0, "", 0);

                ContentValues values = new ContentValues();
                values.put("news_id", data.getString("message_id"));
                values.put("title", data.getString("title"));
                values.put("published_date", data.getString("datetime"));
                values.put("summary", data.optString("summary"));
                values.put("content", data.optString("content"));
                values.put("attachment_uri", data.optString("attachment_uri"));
                values.put("shortURL", data.optString("shortURL"));
                db.insert("newsletter", null, values);
                showInInbox(row, 3, NewsActivity.class);

            } else if (type.equals("event")) {
                JSONObject first = data.getJSONArray("calendars").getJSONObject(0);
                Calendar start = Calendar.getInstance();
                start.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(first.getString("startdate")));
                // MessageAdapter links an event row to form/event/<case_id>/<from_me>, so the row
                // carries the month (1-12) and the year of the first event there.
                JSONObject row = inboxRow(type, data.getString("datetime"), data.getString("message_id"),
                        first.getString("title"), start.get(Calendar.YEAR), String.valueOf(start.get(Calendar.MONTH) + 1), 0);

                dbUtil.insertIntoCalendar(data);
                showInInbox(row, 4, InboxActivity.class);

            } else if (type.equals("emergency")) {
                dbUtil.insertEmergencyNumber(data.getJSONArray("emergency").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A received message in the form insertQuestion stores. from_me 9 makes the text itself the
     * format MessageAdapter shows, and keeps the row out of the threads.
     */
    private JSONObject inboxRow(String type, String datetime, String message_id, String message, int from_me,
                                String case_id, int parent_id) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("type", type);
        row.put("qdate", datetime);
        row.put("message_id", message_id);
        row.put("question", message);
        row.put("from_me", from_me);
        row.put("case_id", case_id);
        row.put("parent_id", String.valueOf(parent_id));
        row.put("status_sent", 1);
        return row;
    }

    /**
     * Stores the row as a received message, raises notification notification_id (Welcome clears 2
     * and 4 when the inbox opens, 3 when news opens) and raises the badge of an open Welcome.
     */
    private void showInInbox(JSONObject row, int notification_id, Class<?> screen) throws JSONException {
        dbUtil.insertQuestion(row, 1);

        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nMgr.createNotificationChannel(new NotificationChannel("messages",
                    context.getResources().getString(R.string.inbox_label), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "messages")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(row.getString("question"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notification_id, intent, PendingIntent.FLAG_IMMUTABLE));
        nMgr.notify(notification_id, builder.build());

        Intent badge = new Intent("show-welcomeScreen");
        badge.putExtra("message", "inbox");
        LocalBroadcastManager.getInstance(context).sendBroadcast(badge);
    }
}
