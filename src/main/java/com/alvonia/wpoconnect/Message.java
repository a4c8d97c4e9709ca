/*
 * Plain data record for one chat entry, read field by field by MessageAdapter. Each constructor
 * fills a different subset of the public fields and leaves the rest null, so callers must pick the
 * one that sets what their display path reads.
 */
package com.alvonia.wpoconnect;

public class Message {
    public String title;
    public String dateReceived;
    /**
     * MessageAdapter unboxes this and compares it with 9, so any row it displays needs a non-null
     * value; 9 marks a title that is used as a format string.
     */
    public Integer isMe;
    public String type;
    public Integer id;
    public String identity;
    /**
     * Shown in parentheses in answered question and grievance rows and passed into the news text.
     */
    public Integer message_ID;
    public String attachment;
    public String case_id;
    public String date_incident;
    public String location_incident;
    public Message() {
      //empty
    }

    /**
     * Pairs a local id with message_ID only; all display fields stay null.
     */
    public Message(Integer id, Integer message_ID) {
        super();
        this.id = id;
        this.message_ID = message_ID;
    }

    public Message(String title, String dateReceived, Integer isMe, String type) {
        super();
        this.title = title;
        this.dateReceived = dateReceived;
        this.isMe = isMe;
        this.type = type;
    }

    public Message(String title, String dateReceived, Integer isMe, String type, Integer id) {
        super();
        this.id = id;
        this.title = title;
        this.dateReceived = dateReceived;
        this.isMe = isMe;
        this.type = type;
    }

    public Message(String title, String dateReceived, Integer isMe, String type, Integer id, Integer message_ID, String case_id) {
        super();
        this.id = id;
        this.title = title;
        this.dateReceived = dateReceived;
        this.isMe = isMe;
        this.type = type;
        this.message_ID = message_ID;
        this.case_id = case_id;
    }

    /**
     * attachment_url is stored in the attachment field.
     */
    public Message(String title, String dateReceived, Integer isMe, String type, String identity, String attachment_url, String case_id) {
        super();
        this.title = title;
        this.dateReceived = dateReceived;
        this.isMe = isMe;
        this.type = type;
        this.identity = identity;
        this.attachment = attachment_url;
        this.case_id = case_id;
    }

    public Message(String title, String dateReceived, Integer isMe, String type, String identity, String attachment_url, String case_id, String date_incident, String location_incident) {
        super();
        this.title = title;
        this.dateReceived = dateReceived;
        this.isMe = isMe;
        this.type = type;
        this.identity = identity;
        this.attachment = attachment_url;
        this.case_id = case_id;
        this.date_incident = date_incident;
        this.location_incident = location_incident;
    }

}
