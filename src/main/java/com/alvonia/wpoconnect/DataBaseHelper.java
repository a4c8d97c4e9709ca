/*
 * Owns the app's SQLite file. SQLiteOpenHelper creates the config, messages, newsletter and
 * calendar tables and seeds four config keys, and a version change in either direction drops all
 * four tables and rebuilds them. When no file exists yet, createDataBase can instead copy a
 * prebuilt file from the assets folder to the same path, and openDataBase opens that path
 * directly. DB_PATH is filled by the constructor, so an instance must be built before the file
 * helpers run, and close shuts both the directly opened handle and the helper's own.
 */
package com.alvonia.wpoconnect;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class committing sqlite functions
 */
class DataBaseHelper extends SQLiteOpenHelper {
    private static String TAG = "DataBaseHelper"; // Tag just for the LogCat window
    /**
     * Static and set by each constructor; checkDataBase, copyDataBase and openDataBase all build
     * the file path from it.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "wpoconnectdb";
    /**
     * Handle from openDataBase, separate from the one SQLiteOpenHelper manages; close shuts both.
     */
    private SQLiteDatabase mDataBase;
    private final Context mContext;

    /**
     * Any change to this number makes the helper call onUpgrade or onDowngrade, both of which
     * discard every stored row.
     */
    public static final int DATABASE_VERSION = 7;

    private static final String SQL_CREATE_CONFIG =
            "CREATE TABLE \"config\" (\"key\" VARCHAR PRIMARY KEY  NOT NULL  UNIQUE , \"value\" TEXT NULL );";
    private static final String SQL_DELETE_CONFIG =
            "DROP TABLE IF EXISTS \"config\";";
    /**
     * Four statements joined by a semicolon and newline with none after the last, so the split in
     * onCreate yields exactly four inserts.
     */
    private static final String SQL_INSERT_CONFIG =
            "INSERT INTO \"config\" VALUES('PHONE_NUMBER',' ');\n"
                    + "INSERT INTO \"config\" VALUES('VERIFICATION_CODE','');\n" +
                    "INSERT INTO \"config\" VALUES('CONTACT_DETAILS','');\n" +
                    "INSERT INTO \"config\" VALUES('VERIFIED_STATUS','0')";




    private static final String SQL_CREATE_MESSAGES =
            "CREATE TABLE \"messages\" (\"id\" INTEGER PRIMARY KEY  NOT NULL ,\"datetime\" DATETIME NOT NULL ," +
                    "\"from_me\" INTEGER NOT NULL  DEFAULT (null) ," +
                    "\"message_ID\" INTEGER NOT NULL  DEFAULT (null) , \"image_url\" VARCHAR," +
                    "\"type\" VARCHAR, \"is_read\" INTEGER NOT NULL  DEFAULT (0) , \"message\" TEXT, " +
                    "\"parent_id\" INTEGER NULL DEFAULT (0), \"case_id\" INTEGER NULL DEFAULT (0), " +
                    "\"show_identity\" INTEGER NULL DEFAULT (0), \"date_time_incident\" DATETIME NULL, " +
                    "\"location_incident\" VARCHAR NULL, \"is_emergency\" INTEGER NULL DEFAULT (0), " +
                    "\"case_status\" INTEGER NULL DEFAULT (0), \"is_rated\" INTEGER NULL DEFAULT (0), " +
                    "\"status_sent\" INTEGER NULL DEFAULT (0), \"bitly\" VARCHAR NULL );";

    private static final String SQL_DELETE_MESSAGES =
            "DROP TABLE IF EXISTS \"messages\";";

    private static final String SQL_CREATE_NEWSLETTER =
            "CREATE TABLE \"newsletter\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL ," +
                    "\"title\" VARCHAR NOT NULL ,\"content\" TEXT  DEFAULT (null) ," +
                    "\"published_date\" DATETIME NOT NULL ,\"is_read\" INTEGER NOT NULL  DEFAULT (0) ," +
                    "\"news_id\" INTEGER NOT NULL  DEFAULT (0) , \"summary\" TEXT, " +
                    "\"attachment_uri\" VARCHAR, " +
                    "\"shortURL\" VARCHAR);";

    private static final String SQL_DELETE_NEWSLETTER =
            "DROP TABLE IF EXISTS \"newsletter\";";

    private static final String SQL_CREATE_CALENDAR =
            "CREATE TABLE \"calendar\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL ," +
                    "\"calendar_id\" INTEGER NOT NULL , \"title\" VARCHAR NOT NULL ," +
                    "\"location\" VARCHAR  DEFAULT (null) ,\"summary\" TEXT  DEFAULT (null) , " +
                    "\"start_date\" DATETIME NOT NULL ,\"end_date\" DATETIME NOT NULL , " +
                    "\"status\" INTEGER NOT NULL  DEFAULT (0) , " +
                    "\"configuration\" TEXT DEFAULT (null));";

    private static final String SQL_DELETE_CALENDAR =
            "DROP TABLE IF EXISTS \"calendar\";";

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     *
     * @param context
     */
    public DataBaseHelper(Context context) {

        super(context, DB_NAME, null,DATABASE_VERSION );
        // From API 17 the data directory comes from ApplicationInfo; older releases use the fixed
        // /data/data/<package> layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        this.mContext = context;
    }

	@Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before the inserts that fill config; an exception at any step is
        // logged and the remaining statements are skipped, leaving a partial schema.
        try {
            db.execSQL(SQL_CREATE_CONFIG);
            db.execSQL(SQL_CREATE_MESSAGES);
            db.execSQL(SQL_CREATE_NEWSLETTER);
            db.execSQL(SQL_CREATE_CALENDAR);
            // execSQL runs a single statement, so each insert is executed on its own
            for (String insertStatement : SQL_INSERT_CONFIG.split(";\n")) {
                db.execSQL(insertStatement);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG,e.getMessage());
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all four tables whatever oldVersion and newVersion are, then onCreate rebuilds and
        // reseeds them, so messages, newsletters and calendar events are lost.
        db.execSQL(SQL_DELETE_CONFIG);
        db.execSQL(SQL_DELETE_MESSAGES);
        db.execSQL(SQL_DELETE_NEWSLETTER);
        db.execSQL(SQL_DELETE_CALENDAR);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades take the same drop-and-rebuild path, so opening with a lower version does not
        // throw.
        onUpgrade(db,oldVersion ,newVersion);
    }


    public void createDataBase() throws IOException {

        boolean mDataBaseExist = checkDataBase();
        if(!mDataBaseExist) {
            // Opening once makes SQLite create the databases folder and a fresh file, so the
            // FileOutputStream in copyDataBase has a directory to write into; closing releases it
            // before the asset overwrites it.
            this.getReadableDatabase();
            this.close();
            try
            {
                copyDataBase();
            }
            catch (IOException mIOException)
            {
                // An IOException becomes an unchecked Error, so a failed copy stops the caller
                // instead of returning.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    // Check that the database file exists in the app's databases folder
    private boolean checkDataBase() {
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    // Copy the database from assets
    private void copyDataBase() throws IOException {
        String outFileName = DB_PATH + DB_NAME;
        // Both streams are closed on every path, a failed read or write included.
        try (InputStream mInput = mContext.getAssets().open(DB_NAME);
             OutputStream mOutput = new FileOutputStream(outFileName)) {
            byte[] mBuffer = new byte[1024];
            int mLength;
            // Copies up to 1024 bytes per pass until read reports no more; a 2500-byte asset takes
            // passes of 1024, 1024 and 452.
            while ((mLength = mInput.read(mBuffer)) > 0)
            {
                mOutput.write(mBuffer, 0, mLength);
            }
            mOutput.flush();
        }
    }

    public boolean openDataBase() throws SQLException {
        // CREATE_IF_NECESSARY makes an empty database at the path if none exists, so this opens
        // even when createDataBase never copied one; it returns true whenever a handle came back.
        mDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return mDataBase != null;
    }

    @Override
    public synchronized void close() {
        // mDataBase is set only by openDataBase, so the check lets close run when only the
        // helper's own connection was used.
        if(mDataBase != null)
            mDataBase.close();
        super.close();
    }
}
