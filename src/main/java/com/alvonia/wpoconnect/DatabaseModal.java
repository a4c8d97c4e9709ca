/*
 * Names the tables and columns of four local database tables as string constants: messages,
 * newsletter, calendar and a key/value config table. Each group sits in its own abstract nested
 * class that implements BaseColumns, so besides its own names it also carries the inherited _ID
 * and _COUNT constants. The classes hold only constants, so code that builds or queries these
 * tables can refer to the names here rather than repeat string literals.
 */
package com.alvonia.wpoconnect;

import android.provider.BaseColumns;

public final class DatabaseModal {
    /**
     * Instances hold no state, since every member is static.
     */
    public DatabaseModal(){}

    /**
     * Message table columns. COLUMN_NAME_KEY is the column "id", a separate name from the
     * inherited BaseColumns._ID, which is "_id".
     */
    public static abstract class Messages implements BaseColumns{
        public static final String TABLE_NAME = "messages";
        public static final String COLUMN_NAME_KEY = "id";
        public static final String COLUMN_NAME_MESSAGE = "message";
        public static final String COLUMN_NAME_DATETIME = "datetime";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_FROM_ME = "from_me";
        public static final String COLUMN_NAME_IS_READ = "is_read";
        public static final String COLUMN_NAME_MESSAGE_ID = "message_ID";
        public static final String COLUMN_NAME_SHOW_IDENTITY = "show_identity";
        public static final String COLUMN_NAME_STATUS_SENT = "status_sent";
        public static final String COLUMN_NAME_PARENT_ID = "parent_id";
        public static final String COLUMN_NAME_CASE_ID = "case_id";
        public static final String COLUMN_NAME_BITLY_NEWS = "bitly";
        public static final String COLUMN_NAME_IMAGE_URL = "image_url";
        public static final String COLUMN_NAME_CASE_STATUS = "case_status";
        public static final String COLUMN_NAME_LOCATION_INCIDENT = "location_incident";
        public static final String COLUMN_NAME_DATE_INCIDENT = "date_time_incident";
        public static final String COLUMN_NAME_IS_EMERGENCY = "is_emergency";
        public static final String COLUMN_NAME_IS_RATED = "is_rated";
    }

    /**
     * Newsletter table columns; its id column is likewise "id", not the inherited "_id".
     */
    public static abstract class newsletter implements BaseColumns{
        public static final String TABLE_NAME = "newsletter";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_NEWS_ID = "news_id";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_PUBLISHED_DATE = "published_date";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_SUMMARY = "summary";
        public static final String COLUMN_NAME_IS_READ = "is_read";
        public static final String COLUMN_NAME_SHORT_URL = "shortURL";
        public static final String COLUMN_NAME_ATTACHMENT_URI = "attachment_uri";
    }

    /**
     * Calendar table columns; the table has its own id column alongside calendar_id, and start and
     * end dates are separate columns.
     */
    public static abstract class Calendar implements BaseColumns{
        public static final String TABLE_NAME = "calendar";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_CALENDAR_ID = "calendar_id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_START_DATE = "start_date";
        public static final String COLUMN_NAME_END_DATE = "end_date";
        public static final String COLUMN_NAME_LOCATION = "location";
        public static final String COLUMN_NAME_SUMMARY = "summary";
        public static final String COLUMN_NAME_CONFIGURATION = "configuration";
        public static final String COLUMN_NAME_STATUS = "status";
    }
    /**
     * Two columns, key and value, so each row stores one named setting as a pair.
     */
    public static abstract class Config implements BaseColumns {
        public static final String TABLE_NAME = "config";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_VALUE = "value";
    }

}
