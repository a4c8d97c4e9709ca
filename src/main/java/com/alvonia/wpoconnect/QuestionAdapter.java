/*
 * Binds Question items to list rows. Each new row's four text views are cached in a
 * QuestionHolder, stored as the row's tag, so recycled rows skip findViewById. getView then fills
 * the title, date, server id and local id for the position from the same list the superclass
 * holds.
 */
package com.alvonia.wpoconnect;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the question and grievance logs. The hidden question_id and qIDtxtView views carry the
 * ids that the logs read on a tap.
 */
public class QuestionAdapter extends ArrayAdapter<Question> {

    /**
     * Must be an Activity: getView casts it to get the layout inflater, so any other Context
     * throws ClassCastException on the first row inflated.
     */
    Context context;
    int layoutResourceId;
    /**
     * The same list given to the superclass. getView indexes it directly, so items must be added
     * or removed through that list for positions to line up with the adapter's count.
     */
    List<Question> data = null;

    public QuestionAdapter(Context context, int layoutResourceId, List<Question> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        QuestionHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new QuestionHolder();
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtDateReceived = (TextView) row.findViewById(R.id.txtDateReceived);
            holder.question_id = (TextView) row.findViewById(R.id.question_id);
            holder.qIDtxtView = (TextView) row.findViewById(R.id.qIDtxtView);

            row.setTag(holder);
        } else {
            // A recycled row always carries a holder, because every row this adapter inflates gets
            // one before it is returned.
            holder = (QuestionHolder) row.getTag();
        }

        Question question = data.get(position);
        holder.txtTitle.setText(question.getTitle());
        holder.txtDateReceived.setText(question.getDateReceived());
        holder.question_id.setText(question.getQuestionID());
        holder.qIDtxtView.setText(question.getqID());

        return row;
    }

    static class QuestionHolder {
        TextView txtTitle;
        TextView txtDateReceived;
        TextView question_id;
        TextView qIDtxtView;
    }
}
