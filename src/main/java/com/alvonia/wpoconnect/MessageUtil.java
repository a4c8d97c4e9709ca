/*
 * Re-posts the replies filed under a top-level message to the question endpoint, one request at a
 * time. checkUnSentMessage finds the row for a message id. If that row is top-level (parent_id 0)
 * and checkStatusSent finds a reply from the user still unsent, it opens a cursor over all rows
 * under it and starts sendChild. Each successful response stores the returned question_id on that
 * row and moves the cursor on. The chain ends at the last row, at a response without question_id,
 * or at a request error, each of which closes the cursor. The fields cursor and case_id carry that
 * state between callbacks.
 */
package com.alvonia.wpoconnect;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtil {
    private Context context;
    private DataBaseHelper mDbHelper;
    private SQLiteDatabase db;
    /**
     * c is the lookup cursor of checkUnSentMessage; cursor stays open across the whole send chain
     * and is closed by sendChild.
     */
    Cursor c, cursor;
    /**
     * Values of the row being posted, overwritten on each sendChild step.
     */
    private String question = "";
    private String type = "";
    private String image_url = "";
    /**
     * Set from the top-level row in checkUnSentMessage and sent with every reply, not read from
     * the reply rows.
     */
    private String case_id = "";
    private String pID = "";
    private String qID = "";

    /**
     * Built by the first constructor call, which fixes that instance's HurlStack for all later
     * requests.
     */
    private static RequestQueue queue;
    /**
     * HTTP stack with no URL rewriter and the TLS socket factory from createSslSocketFactory.
     */
    final HurlStack stack = new HurlStack(null, createSslSocketFactory());
    public MessageUtil (Context ctx) {
        mDbHelper = new DataBaseHelper(ctx);
        context = ctx;
        // The readable database stays open for the object's life, and every query here reads from
        // it.
        db = mDbHelper.getReadableDatabase();
        // One request queue serves every instance.
        if (queue == null) {
            queue = Volley.newRequestQueue(ctx, stack);
        }
    }

    /**
     * Only the first row with this message id is considered.
     */
    public void checkUnSentMessage(String message_id) {
        String[] projection = {
                "id",
                "parent_id",
                "case_id"
        };

        String selection = DatabaseModal.Messages.COLUMN_NAME_MESSAGE_ID + "= ?";
        String[] selectionArgs = { message_id  };

        c = db.query(
                "messages",               // The table to query
                projection,                         // The array of columns to return (pass null to get all)
                selection,                          // The columns for the WHERE clause
                selectionArgs,                      // The values for the WHERE clause
                null,                       // don't group the rows
                null,                        // don't filter by row groups
                null                                // The sort order
        );

        if (c.getCount() > 0) {
            c.moveToFirst();
            int parent_id = c.getInt(c.getColumnIndex("parent_id"));
            String id = c.getString(c.getColumnIndex("id"));
            case_id = c.getString(c.getColumnIndex("case_id"));
            // Only top-level messages (parent_id 0) are resent, and only while at least one reply
            // from the user under them is unsent.
            if (parent_id == 0) {
                if (checkStatusSent(id)) {
                    String[] projections = {
                            "message",
                            "type",
                            "show_identity",
                            "case_id",
                            "parent_id",
                            "id"
                    };

                    // Selects every row under the parent, with no filter on status_sent or
                    // from_me, so each of them is posted in turn in query order.
                    selection = DatabaseModal.Messages.COLUMN_NAME_PARENT_ID + "= ?";
                    selectionArgs = new String[]{id};


                    cursor = db.query(
                            "messages",               // The table to query
                            projections,                         // The array of columns to return (pass null to get all)
                            selection,                          // The columns for the WHERE clause
                            selectionArgs,                      // The values for the WHERE clause
                            null,                       // don't group the rows
                            null,                        // don't filter by row groups
                            null                                // The sort order
                    );

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Starts the chain at the first row; later rows are sent from the response
                        // callback.
                        sendChild();
                    }

                }
            }
        }
        // Closes only the lookup cursor; the reply cursor is still in use by the pending requests.
        c.close();
    }

    private void sendChild() {

        // Past the last row, the cursor is closed and the chain stops.
        if (!cursor.isAfterLast()) {
            question = cursor.getString(cursor.getColumnIndex("message"));
            type = cursor.getString(cursor.getColumnIndex("type"));
            pID = cursor.getString(cursor.getColumnIndex("parent_id"));
            qID = cursor.getString(cursor.getColumnIndex("id"));

            final DbUtil dbUtil = new DbUtil(context);
            String contactfrom = dbUtil.getPhoneNumber();
            String factoryID = dbUtil.getFactoryCode();
            Calendar calender = Calendar.getInstance();
            // Local time as HH:mm:ss after the date, followed by a numeric zone offset such as
            // +0200.
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            String currentDateTimeString = df.format(calender.getTime());

            JSONObject json = new JSONObject();
            // The stored Pushy token identifies the sender as "from"; parent_id comes from the
            // row, while from_me is always 1 and message_id always "0".
            String registrationID = dbUtil.token();
            try {
                json.put("from", registrationID);
                json.put("contactfrom", contactfrom);
                json.put("qdate", currentDateTimeString);
                json.put("question", question);
                json.put("factory", factoryID);
                json.put("type", type);
                json.put("case_id", case_id);
                json.put("from_me", 1);
                json.put("parent_id", pID);
                json.put("message_id", "0");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://api.example/kompak/api/connect-apps-dev/public/v2/question";
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A response without question_id throws here, which closes the cursor and
                        // ends the chain.
                        String message_id = response.getString("question_id");

                        // Stores the server's question_id on the row; moving on only after each
                        // response keeps one request in flight at a time.
                        dbUtil.updateMessageIDmessageSent(String.valueOf(qID), message_id);
                        cursor.moveToNext();
                        sendChild();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        cursor.close();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request closes the cursor, so the remaining rows wait for the next
                    // checkUnSentMessage call.
                    cursor.close();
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
            // Not cached, so the shared queue never holds it back behind another post to this url.
            postRequest.setShouldCache(false);
            // 30 s timeout with zero retries, so each row gets one attempt per chain.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(postRequest);
        } else {
            cursor.close();
        }
    }

    /**
     * Returns true if any message sent by the user under the given parent still has status_sent 0.
     */
    public Boolean checkStatusSent(String parent_id)
    {
        String[] projection = {
                "status_sent"
        };



        String selection = DatabaseModal.Messages.COLUMN_NAME_PARENT_ID + "= ?" + " AND " + DatabaseModal.Messages.COLUMN_NAME_FROM_ME + " = 1 ";
        String[] selectionArgs = { parent_id };

        Cursor c = db.query(
                "messages",               // The table to query
                projection,                         // The array of columns to return (pass null to get all)
                selection,                          // The columns for the WHERE clause
                selectionArgs,                      // The values for the WHERE clause
                null,                       // don't group the rows
                null,                        // don't filter by row groups
                null                                // The sort order
        );

        if (c.getCount() > 0) {
            c.moveToFirst();
            // Stops at the first status_sent of 0; statuses 1, 0, 1 return true on the second row,
            // and no matching rows return false.
            while (!c.isAfterLast())
            {
                int status_sent = c.getInt(c.getColumnIndex("status_sent"));

                if (status_sent == 0)
                {
                    c.close();
                    return true;
                }
                c.moveToNext();
            }
            c.close();
            return false;
        }
        else {
            c.close();
            return false;
        }
    }


    // Uses the platform's default trust managers for certificate validation
    private static SSLSocketFactory createSslSocketFactory() {
        // Returns null when TLS is unavailable or the context fails to initialize, and that null
        // is what HurlStack then receives.
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        try {
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            return null;
        }

        return sslContext.getSocketFactory();

    }
}
