/*
 * Renders Message rows for a list and reuses row views through MessageHolder tags. getView builds
 * the displayed text from the message type and isMe, renders it as HTML with tappable links, and
 * gives every row the same left-aligned bubble. The context passed in must be an Activity, since
 * row inflation casts it.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {
    List<Message> data = null;
    int layoutResourceId;
    Context context;
    /**
     * Code point put in place of ":)"; it lies above 0xFFFF, so Character.toChars yields a
     * surrogate pair of two chars.
     */
    int unicode = 0x1F603;


    public MessageAdapter(Context context, int layoutResourceId,
                          List<Message> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MessageHolder holder = null;

        // New rows are inflated with the parent for layout params but not attached; recycled rows
        // reuse the holder stored in their tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new MessageHolder();
            holder.txtTitle = row.findViewById(R.id.txtTitle);
            holder.txtDateReceived = row.findViewById(R.id.txtDateReceived);
            holder.isMe = row.findViewById(R.id.in_or_out);

            row.setTag(holder);
        } else {
            holder = (MessageHolder) row.getTag();
        }

        Message message = data.get(position);
        String messageDisplay = message.title;

            /* Check for smiles*/
        if (messageDisplay.toLowerCase().contains((":)").toLowerCase())) {
            messageDisplay = messageDisplay.replace(":)", getEmijoByUnicode(unicode));
        }

        // type must be non-null and isMe set, or these checks throw. For a question with
        // message_ID 15 the text becomes the localized prefix, then " (15). ", then
        // already_answered filled with type, id, message_ID and case_id.
        if ((message.type.equals("question")) && (message.isMe != 9)) {

            messageDisplay = (context.getResources().getString(R.string.question_already_answer) +" ("+message.message_ID+"). ") + (context.getResources().getString(R.string.already_answered, message.type, String.valueOf(message.id), message.message_ID, message.case_id));

        } else if ((message.type.equals("grievance")) && (message.isMe != 9)) {
            messageDisplay = (context.getResources().getString(R.string.grievance_already_answer)+" ("+message.message_ID+"). ") + (context.getResources().getString(R.string.already_answered, message.type, String.valueOf(message.id), message.message_ID, message.case_id));

        } else if ((message.type.equals("event")) && (message.isMe != 9)) {
            // For events, isMe is shown as a number next to case_id in the new_event text.
            messageDisplay = (context.getResources().getString(R.string.new_event, message.case_id, String.valueOf(message.isMe)));

        }
        else if (message.type.equals("news")) {
            messageDisplay = (context.getResources().getString(R.string.news_notification_url, message.message_ID));

        }

        // isMe 9 marks a title that is itself a format string; it overrides any text built above
        // and is filled with type, id, message_ID and case_id in that order.
        if (message.isMe == 9) {
            messageDisplay = String.format(message.title, message.type, String.valueOf(message.id), message.message_ID, message.case_id);
        }

        holder.txtTitle.setText(Html.fromHtml(messageDisplay));
        holder.txtTitle.setMovementMethod(LinkMovementMethod.getInstance());
        holder.txtDateReceived.setText(message.dateReceived);
        // The cast requires in_or_out to sit inside a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.isMe.getLayoutParams();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            holder.isMe.setBackgroundDrawable(ContextCompat.getDrawable(this.context, R.drawable.question_in_box));
        } else {
            holder.isMe.setBackground(ContextCompat.getDrawable(this.context, R.drawable.question_in_box));
        }
        // Every row gets the same gravity and a 50 px left margin, whatever isMe holds.
        lp.gravity = Gravity.LEFT;
        lp.leftMargin = 50;
        (holder.isMe).setLayoutParams(lp);

        return row;
    }

    public String getEmijoByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    static class MessageHolder {
        TextView txtTitle;
        TextView txtDateReceived;
        LinearLayout isMe;
    }
}
