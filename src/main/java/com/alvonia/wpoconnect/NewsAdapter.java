/*
 * Binds each News item to a row, either recycled or newly inflated, and fills its title, date and
 * id views for the given position.
 */
package com.alvonia.wpoconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the news list. The hidden news_id view carries the id that NewsActivity reads on a tap.
 */
public class NewsAdapter extends ArrayAdapter<News> {

    int layoutResourceId;

    public NewsAdapter(Context context, int layoutResourceId, List<News> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every bound view is overwritten below, so no text
        // from the item it showed before remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);

        // getItem reads from the list handed to the superclass, so the position always matches the
        // adapter's count.
        News news = getItem(position);
        ((TextView) row.findViewById(R.id.titleTV)).setText(news.getTitle());
        ((TextView) row.findViewById(R.id.txtDateReceived)).setText(news.getDateReceived());
        ((TextView) row.findViewById(R.id.news_id)).setText(news.getNewsID());

        return row;
    }
}
