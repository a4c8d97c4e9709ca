/*
 * Turns each Message into a list row in one of two looks: a chat bubble for any isMe value other
 * than 3, and a filled-in grievance form with an optional photo for isMe 3. getView inflates a row
 * only when none is given for reuse, and keeps its views in a MessageHolder stored as the row's
 * tag. On every call it sets the visibility of both layouts, since a reused row may come from the
 * other kind. In the chat look, isMe 1 gives a green bubble on the right and 0 an incoming bubble
 * on the left.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportGrievanceLogAdapter extends ArrayAdapter<Message> {
    Context context;
    int layoutResourceId;
    /**
     * Same list the ArrayAdapter base was given. getView reads rows from it by position.
     */
    List<Message> data = null;

    public ReportGrievanceLogAdapter(Context context, int layoutResourceId, List<Message> data){
        super(context, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MessageHolder holder = null;

        // Inflating needs context to be an Activity, as the cast shows.
        if(row == null){
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new MessageHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
            holder.txtDateReceived = (TextView)row.findViewById(R.id.txtDateReceived);
            holder.isMe = (LinearLayout) row.findViewById(R.id.in_or_out);
            holder.layoutForm = (LinearLayout) row.findViewById(R.id.layoutForm);
            holder.layoutChat = (LinearLayout) row.findViewById(R.id.layoutChat);
            holder.identity = (TextView) row.findViewById(R.id.spinnerIdentity);
            holder.txtQuestion = (TextView) row.findViewById(R.id.txtQuestion);
            holder.attachment = (ImageView) row.findViewById(R.id.btn_take_picture);
            holder.txtDate = (TextView) row.findViewById(R.id.txtDate);
            holder.txtTime = (TextView) row.findViewById(R.id.txthour);
            holder.txtCaseID = (TextView) row.findViewById(R.id.caseIDtxtView);
            holder.txtDateIncident = (TextView) row.findViewById(R.id.txtViewDateIncident);
            holder.txtLocationIncident = (TextView) row.findViewById(R.id.txtViewLocationIncident);

            row.setTag(holder);
        } else {
            holder = (MessageHolder)row.getTag();
        }

        Message message = data.get(position);

        // isMe picks the look: 3 is the form, and 1 and 0 pick the bubble side. Any other value
        // keeps whatever bubble background and layout params the row already had.
        if(message.isMe != 3){
            // title is read as HTML, and links in it become tappable.
            holder.txtTitle.setText(Html.fromHtml(message.title));
            holder.txtTitle.setMovementMethod(LinkMovementMethod.getInstance());

            holder.txtDateReceived.setText(message.dateReceived);

            // The params object is changed in place and set back after the branch, so the new
            // gravity and margins take effect.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.isMe.getLayoutParams();

            if(message.isMe == 1){
                // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.isMe.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.question_out_box_green));
                } else {
                    holder.isMe.setBackground(ContextCompat.getDrawable(context, R.drawable.question_out_box_green));
                }

                lp.gravity = Gravity.RIGHT;
                lp.leftMargin = 0;
                // Gravity is right with a margin of 50 on the right side. The incoming bubble
                // mirrors this on the left.
                lp.rightMargin = 50;
            }else if (message.isMe == 0){
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.isMe.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.question_in_box));
                } else {
                    holder.isMe.setBackground(ContextCompat.getDrawable(context, R.drawable.question_in_box));
                }

                lp.gravity = Gravity.LEFT;
                lp.rightMargin = 0;
                lp.leftMargin = 50;
            }

            holder.isMe.setLayoutParams(lp);

            holder.layoutChat.setVisibility(View.VISIBLE);
            holder.layoutForm.setVisibility(View.GONE);
        }else{
            // attachment is a file path. If no file is there, the image view stays empty.
            holder.attachment.setImageDrawable(null);
            File imgFile = new File(message.attachment);

            if(imgFile.exists()){
                Uri uriFromPath = Uri.fromFile(new File(message.attachment));

                Bitmap bitmap = null;
                // Try-with-resources closes the stream. A failed read or an OutOfMemoryError
                // leaves bitmap null.
                try (InputStream stream = context.getContentResolver().openInputStream(uriFromPath)) {
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

                try{
                    // Every photo is scaled to 800 by 600 whatever its own shape. A null bitmap
                    // throws here and is caught, so the image view stays empty.
                    Bitmap newbitMap = Bitmap.createScaledBitmap(bitmap, 800, 600, true);
                    holder.attachment.setImageBitmap(newbitMap);
                }catch(NullPointerException e){
                    e.printStackTrace();
                }
            }

            // The pattern expects a numeric zone offset at the end, as in +0700. A string that
            // does not match fails to parse and leaves newDate null.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Date newDate = null;
            try {
                newDate = format.parse(message.dateReceived);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A date that does not parse is shown as stored, with no hour.
            format = new SimpleDateFormat("dd/MM/yy");
            // Parsed dates are shown in the device's default time zone.
            String date = (newDate == null) ? message.dateReceived : format.format(newDate);

            format = new SimpleDateFormat("HH:mm");
            String hour = (newDate == null) ? "" : format.format(newDate);

            holder.identity.setText(message.identity);
            holder.txtQuestion.setText(message.title);
            holder.txtDate.setText(date);
            holder.txtTime.setText(hour);
            holder.txtCaseID.setText(message.case_id);
            holder.txtDateIncident.setText(message.date_incident);
            holder.txtLocationIncident.setText(message.location_incident);

            // The form layout replaces the chat layout for this row.
            holder.layoutForm.setVisibility(View.VISIBLE);
            holder.layoutChat.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Caches a row's views so a reused row skips the findViewById calls.
     */
    static class MessageHolder
    {
        TextView txtTitle;
        TextView txtDateReceived;
        LinearLayout isMe;
        LinearLayout layoutForm;
        LinearLayout layoutChat;
        TextView identity;
        TextView txtQuestion;
        ImageView attachment;
        TextView txtDate;
        TextView txtTime;
        TextView txtCaseID;
        TextView txtDateIncident;
        TextView txtLocationIncident;
    }
}
