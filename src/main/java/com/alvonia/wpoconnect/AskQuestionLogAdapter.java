/*
 * Renders each Message as a list row in one of two forms. A message whose isMe is 3 shows the form
 * layout with a scaled picture, identity, question, date, hour and case ID. Any other message
 * shows the chat layout, with an HTML title whose links can be clicked, placed as a bubble. Row
 * views are reused through a MessageHolder kept in each view's tag. Each branch sets the
 * visibility of both layouts, because a reused view may last have shown the other form.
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
import android.util.Log;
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

public class AskQuestionLogAdapter extends ArrayAdapter<Message> {
    Context context;
    int layoutResourceId;
    /**
     * getView reads rows from this list by position, not through getItem, so it must be the same
     * list handed to the superclass.
     */
    List<Message> data = null;

    public AskQuestionLogAdapter(Context context, int layoutResourceId, List<Message> data)
    {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MessageHolder holder;

        // A new row view is inflated and its child lookups are cached in a holder once. A reused
        // view gets its holder back from the tag, so findViewById runs only once per row view.
        if (row == null)
        {
            // The cast means the context given to the constructor must be an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new MessageHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
            holder.txtDateReceived = (TextView)row.findViewById(R.id.txtDateReceived);
            holder.isMe = (LinearLayout) row.findViewById(R.id.in_or_out);
            holder.layoutForm = (LinearLayout) row.findViewById(R.id.layoutForm);
            holder.layoutChat = (LinearLayout) row.findViewById(R.id.layoutChat);
            holder.identity = (TextView)row.findViewById(R.id.spinnerIdentity);
            holder.txtQuestion = (TextView)row.findViewById(R.id.txtQuestion);
            holder.attachment = (ImageView)row.findViewById(R.id.btn_take_picture);
            holder.txtDate = (TextView)row.findViewById(R.id.txtDate);
            holder.txtTime = (TextView)row.findViewById(R.id.txthour);
            holder.txtCaseID = (TextView)row.findViewById(R.id.caseIDtxtView);

            row.setTag(holder);
        }
        else
        {
            holder = (MessageHolder)row.getTag();
        }

        Message message = data.get(position);

        // isMe acts as a row kind. The value 3 picks the form layout, and every other value goes
        // to the chat branch.
        if(message.isMe == 3) {
            // The image is cleared first, so a row without a picture shows none.
            holder.attachment.setImageDrawable(null);
            // The attachment field is read as a local file path. The picture is loaded only when
            // that file exists.
            File imgFile = new  File(message.attachment);

            if(imgFile.exists()) {
                Uri uriFromPath = Uri.fromFile(new File(message.attachment));
                Bitmap bitmap = null;
                // If opening the stream fails or decoding runs out of memory, the error is logged
                // and bitmap stays null.
                try (InputStream stream = context.getContentResolver().openInputStream(uriFromPath)) {
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (IOException e) {
                    Log.e("IOException", String.valueOf(e));
                } catch (OutOfMemoryError e) {
                    Log.e("OutOfMemoryError", String.valueOf(e));
                }

                // Scaling a null bitmap throws here, and that is caught, leaving the image
                // cleared. The target is a fixed 800 by 600, whatever the source's aspect ratio.
                try {
                    Bitmap newbitMap = Bitmap.createScaledBitmap(bitmap, 800, 600, true);
                    holder.attachment.setImageBitmap(newbitMap);
                } catch (NullPointerException e) {
                    Log.e("NullPointerException", String.valueOf(e));
                }
            }

            //Format datetime
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Date newDate = null;
            try {
                newDate = f.parse(message.dateReceived);
            }catch (ParseException e) {
                Log.e("ParseException", String.valueOf(e));
            }

            // A date that does not parse is shown as stored, with no hour.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
            String date = (newDate == null) ? message.dateReceived : format.format(newDate);
            SimpleDateFormat dt = new SimpleDateFormat("HH:mm");
            String hour = (newDate == null) ? "" : dt.format(newDate);

            holder.identity.setText(message.identity);
            holder.txtQuestion.setText(message.title);
            holder.txtDate.setText(date);
            holder.txtTime.setText(hour);

            holder.txtCaseID.setText(message.case_id);

            // Both visibilities are set because this view may be a reused chat row.
            holder.layoutForm.setVisibility(View.VISIBLE);
            holder.layoutChat.setVisibility(View.GONE);
        } else {
            // The title is rendered as HTML. LinkMovementMethod makes any anchors in it react to
            // taps.
            holder.txtTitle.setText(Html.fromHtml(message.title));
            holder.txtTitle.setMovementMethod(LinkMovementMethod.getInstance());
            holder.txtDateReceived.setText(message.dateReceived);

            // The bubble's layout params are changed in place and then set back on the view, so
            // that the new gravity and margins take effect.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.isMe.getLayoutParams();

            if (message.isMe==1){ //this message was sent by us, so the bubble goes on the right
                // Below API 16 the older setBackgroundDrawable is used, because setBackground only
                // exists from that level.
                if (  Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                    holder.isMe.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.question_out_box));
                } else {
                    holder.isMe.setBackground(ContextCompat.getDrawable(context, R.drawable.question_out_box));
                }
                lp.gravity = Gravity.RIGHT;
                lp.leftMargin = 0;
                // Margins are in pixels. The 50 keeps the bubble off the side it is placed on.
                lp.rightMargin = 50;
            }else if (message.isMe==0){ //this message was sent by someone else, so the bubble goes on the left

                if (  Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                    holder.isMe.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.question_in_box));
                } else {
                    holder.isMe.setBackground(ContextCompat.getDrawable(context, R.drawable.question_in_box));
                }

                lp.gravity = Gravity.LEFT;
                lp.rightMargin = 0;
                lp.leftMargin = 50;
            }

            // A chat message whose isMe is neither 0 nor 1 changes neither background nor params,
            // so it keeps whatever the reused view last had.
            holder.isMe.setLayoutParams(lp);

            holder.layoutChat.setVisibility(View.VISIBLE);
            holder.layoutForm.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Caches a row's child views. It is static, so it holds no reference to the adapter.
     */
    static class MessageHolder
    {
        TextView txtTitle;
        TextView txtDateReceived;
        LinearLayout isMe;
        LinearLayout layoutForm;
        LinearLayout layoutChat;
        ImageView attachment;

        TextView identity;
        TextView txtQuestion;
        TextView txtDate;
        TextView txtTime;

        TextView txtCaseID;
    }
}
