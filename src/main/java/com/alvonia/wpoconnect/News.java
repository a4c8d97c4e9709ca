/*
 * Plain holder for one news row's title, received date, thumbnail and id, filled through setters
 * before it reaches NewsAdapter.
 */
package com.alvonia.wpoconnect;

/**
 * One row of the news list.
 */
public class News {

    private String title;
    private String dateReceived;
    private String thumbnail;
    /**
     * Kept as text; NewsAdapter copies it unchanged into the row's hidden news_id view.
     */
    private String newsID;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(String dateReceived) {
        this.dateReceived = dateReceived;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getNewsID() {
        return newsID;
    }

    public void setNewsID(String newsID) {
        this.newsID = newsID;
    }
}
