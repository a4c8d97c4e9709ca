/*
 * Feeds FAQ entries to a ListView, one row per entry showing a shortened question and a
 * reformatted date; tapping a row opens FAQAnswer with the full question and answer. The list it
 * displays is the caller's own list, while a copy made at construction holds the full set, so
 * filter can rebuild the displayed list from the copy at any time.
 */
package com.alvonia.wpoconnect;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FactoryFaqAdapter extends BaseAdapter {
    // Declare Variables
    Context mcontext;
    LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy: filter clears and refills it, which changes the
     * caller's list too.
     */
    private List<FAQFactory> faqList = null;
    /**
     * Full set as it stood at construction; filter draws only from this copy.
     */
    ArrayList<FAQFactory> faqFactories;

    public FactoryFaqAdapter(Context context, List<FAQFactory> faqList) {
        mcontext = context;
        this.faqList = faqList;
        inflater = LayoutInflater.from(mcontext);
        faqFactories = new ArrayList<FAQFactory>();
        faqFactories.addAll(faqList);

    }
    /**
     * Holds a row's two TextViews and is stored as the row's tag, so a recycled row skips
     * findViewById.
     */
    static class ViewHolder {
        public TextView faq;
        public TextView date;
    }

    @Override
    public int getCount() {
        return faqList.size();
    }

    @Override
    public Object getItem(int position) {
        return faqList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declare Variables
        final ViewHolder viewHolder;
        // A new row is inflated only when the ListView passes no recycled view.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item, parent, false);
            viewHolder.faq = (TextView) convertView.findViewById(R.id.ques);
            viewHolder.date = (TextView) convertView.findViewById(R.id.tanggal);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set the results into TextViews

        final String questionNCharacter;
        // Questions under 20 characters show whole; from 20 up, the first 20 characters plus "..."
        // are shown, so a 25-character question becomes 23 characters.
        if(faqList.get(position).getQuestion().length() < 20){
            questionNCharacter = faqList.get(position).getQuestion();
        }else {
            questionNCharacter = faqList.get(position).getQuestion().substring(0, Math.min(faqList.get(position).getQuestion().length(), 20)) + "...";
        }


        Date newDate = null;
        // Expects year-month-day, a literal T, the time and a numeric zone offset such as +0700;
        // on ParseException newDate stays null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            newDate = format.parse(faqList.get(position).getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reformats as day/month/two-digit year, for example "12/10/15". A date that did not parse
        // is shown as it came.
        format = new SimpleDateFormat("dd/MM/yy");
        String date = newDate == null ? faqList.get(position).getDate() : format.format(newDate);
        viewHolder.faq.setText(questionNCharacter);
        viewHolder.date.setText(date);

        // Listen for ListView Item Click
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Open the answer screen for this item
                Intent intent = new Intent(mcontext, FAQAnswer.class);
                // Pass all data ques
                intent.putExtra("halo",
                        (faqList.get(position).getQuestion()));
                // Pass all data answer
                intent.putExtra("answer",
                        (faqList.get(position).getAnswer()));
                // FLAG_ACTIVITY_NEW_TASK is needed because mcontext can be a non-activity context;
                // FactoryFAQ passes the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mcontext.startActivity(intent);
            }
        });
        return convertView;
    }

    // Filter the list by question text
    public void filter(String charText) {
        // An empty string restores the full copy; otherwise matching is a case-insensitive
        // substring test on the question only.
        charText = charText.toLowerCase(Locale.getDefault());
        faqList.clear();

        if (charText.length() == 0) {
            faqList.addAll(faqFactories);
        } else {
            for (FAQFactory faqFactory : faqFactories) {
                if (faqFactory.getQuestion().toLowerCase(Locale.getDefault()).contains(charText)) {
                    faqList.add(faqFactory);
                }
            }
        }
        // Tells the ListView to redraw with the rebuilt list.
        notifyDataSetChanged();
    }
}
