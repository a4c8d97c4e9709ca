package com.alvonia.wpoconnect;

/**
 * One row of the question and grievance logs: questionID is the server's id (message_ID), qID the
 * local row id.
 */
public class Question {

    private String title;
    private String dateReceived;
    private String thumbnail;
    private String questionID;
    private String qID;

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

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getqID() {
        return qID;
    }

    public void setqID(String qID) {
        this.qID = qID;
    }
}
