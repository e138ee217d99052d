/*
 * Keeps the app's messages and download records in a local SQLite database named "ro_db", reached
 * through one shared instance returned by getDatabase. Inbox messages, forwarded messages and
 * notification messages each have their own table, and a fourth table maps a download URL to a
 * saved file path. Every public method opens the writable database, runs its query or update, then
 * closes it, so no connection stays open between calls. Each insert first looks up the msg_id (or
 * URL for downloads) and writes only when no row has it yet. The list readers return the newest
 * 100 rows by id as Message objects.
 */
package app.dorviza.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.dorviza.com.Message;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade
     * instead of onCreate on an existing database file, so onCreate alone does not add columns to
     * tables that already exist.
     */
    private static final int VER = 1;

    /**
     * The inbox table and NOT_FWD_TBL share the same columns, while MSG_FWD_TBL swaps read_status
     * and fwdEnable for fwd_name, which is why the forwarded readers set fwd name but no read
     * status.
     */
    private static final String MSG_TBL = "msg_tbl";
    private static final String MSG_FWD_TBL = "msg_fwd_tbl";
    private static final String DWN_TBL="download_tbl";
    private static final String NOT_FWD_TBL="notify_fwd_tbl";

    /**
     * Single shared helper; it holds the Context from the first getDatabase call, and the Context
     * passed on any later call is ignored.
     */
    private static Database database;

    private Database(Context context) {
        super(context, "ro_db", null, VER);
    }

    /**
     * Creates the helper lazily on the first call and returns that same object afterwards.
     */
    public static Database getDatabase(Context context) {
        if (database == null) {
            database = new Database(context);
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs when the database file is first created and is called again from clear; IF NOT
        // EXISTS lets a repeat call skip any table that is still present instead of failing.
        String sql = "Create table IF NOT EXISTS " + MSG_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text," +
                "fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        sqLiteDatabase.execSQL(sql);
        System.out.println(MSG_TBL + " created");

        sql = "Create table IF NOT EXISTS " + MSG_FWD_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text," +
                "fromMsg text,msg text,sub text,fwd_name text,date text,time text,attachment text)";
        sqLiteDatabase.execSQL(sql);
        System.out.println(MSG_FWD_TBL + " created");

        sql = "Create table IF NOT EXISTS " + DWN_TBL + "(id INTEGER PRIMARY KEY,downloadPath text," +
                "downloadUrl text)";
        sqLiteDatabase.execSQL(sql);
        System.out.println(DWN_TBL + " created");

        sql = "Create table IF NOT EXISTS " + NOT_FWD_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text," +
                "fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        sqLiteDatabase.execSQL(sql);
        System.out.println(NOT_FWD_TBL + " created");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Returns true only when no forwarded row had this msg_id, for example a second call with the
     * same msgid returns false and keeps the first row. The attachment column is not written here
     * and stays null until updateFwdMsgDetail sets it.
     */
    public boolean insertFwdMsg(String composedid, String msgid, String fromMsg, String msg, String sub,
                                String date, String time, String fwd_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean insert = false;
        // A null msgid becomes the string "null" through String.valueOf, so it matches only rows
        // whose msg_id is that literal text.
        Cursor cursor = db.rawQuery("select * from " + MSG_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("composedid", composedid);
            cv.put("msg_id", msgid);
            cv.put("msg", msg);
            cv.put("fromMsg", fromMsg);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time", time);
            cv.put("fwd_name", fwd_name);

            db.insert(MSG_FWD_TBL, null, cv);
            insert = true;
        }
        cursor.close();
        db.close();
        return insert;
    }

    public void insertDownload(String url, String path){
        SQLiteDatabase db = this.getWritableDatabase();
        // The URL is the de-duplication key. A second call with a known URL leaves the stored path
        // unchanged, even if path differs.
        Cursor cursor = db.rawQuery("select * from " + DWN_TBL + " where downloadUrl=?", new String[]{String.valueOf(url)});
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("downloadPath", path);
            cv.put("downloadUrl", url);

            db.insert(DWN_TBL, null, cv);
        }
        cursor.close();
        db.close();
    }

    /**
     * Looks up a download by URL and returns {downloadPath, downloadUrl} from the first matching
     * row, or null when the URL was never stored.
     */
    public String[] isHave(String url){
        SQLiteDatabase db = this.getWritableDatabase();
        String[] downloadData = null;
        Cursor cursor = db.rawQuery("select * from " + DWN_TBL + " where downloadUrl=?", new String[]{String.valueOf(url)});
        if (cursor.getCount() > 0) {
            // A fresh cursor sits before the first row, so this single step moves onto the first
            // match before its columns are read.
            cursor.moveToNext();
            downloadData =new String[]{ cursor.getString(cursor.getColumnIndex("downloadPath")),
                    cursor.getString(cursor.getColumnIndex("downloadUrl")) };
        }
        cursor.close();
        db.close();

        return downloadData;
    }

    /**
     * Adds an inbox message unless its msg_id is already stored, returning true only when it wrote
     * a row. fwdStatus goes into fwdEnable, and a read_status of 0 is what getUnreadCount counts.
     * The attachment is filled later through updateMsgDetail.
     */
    public boolean insert(String composedid, String msgid, String fromMsg, String msg, String sub,
                          String date, String time, int fwdStatus,int read_status) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean insert = false;
        Cursor cursor = db.rawQuery("select * from " + MSG_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("composedid", composedid);
            cv.put("msg_id", msgid);
            cv.put("msg", msg);
            cv.put("fromMsg", fromMsg);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time", time);
            cv.put("fwdEnable", fwdStatus);
            cv.put("read_status", read_status);

            db.insert(MSG_TBL, null, cv);
            insert = true;
        }
        cursor.close();
        db.close();
        return insert;
    }

    /**
     * Same rule as insert, but for the notification table: a duplicate msg_id is skipped and
     * reported as false, and read_status 0 is what getUnreadNotiCount counts.
     */
    public boolean insertNotiMsg(String composedid, String msgid, String fromMsg, String msg, String sub,
                                 String date, String time, int fwdStatus,int read_status) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean insert = false;
        Cursor cursor = db.rawQuery("select * from " + NOT_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("composedid", composedid);
            cv.put("msg_id", msgid);
            cv.put("msg", msg);
            cv.put("fromMsg", fromMsg);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time", time);
            cv.put("fwdEnable", fwdStatus);
            cv.put("read_status", read_status);

            db.insert(NOT_FWD_TBL, null, cv);
            insert = true;
        }
        cursor.close();
        db.close();
        return insert;
    }

    /**
     * Sets read_status to 1 on every notification row with this msg_id; when no row matches,
     * nothing changes and no error is raised.
     */
    public void updateReadNotifyStatus(String msgid) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("read_status", 1);
        db.update(NOT_FWD_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(msgid)});
        db.close();
    }

    /**
     * Marks an inbox message read by setting read_status to 1 on all rows with this msg_id; an
     * unknown id changes nothing.
     */
    public void updateReadStatus(String msgid) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("read_status", 1);
        db.update(MSG_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(msgid)});
        db.close();
    }

    /**
     * Overwrites both msg and attachment on the matching inbox rows, so passing null for either
     * clears that column. This is how an attachment reaches a row, since insert never writes it.
     */
    public void updateMsgDetail(String msgid, String msg, String attachment) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("msg", msg);
        contentValues.put("attachment", attachment);
        db.update(MSG_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(msgid)});
        db.close();
    }

    /**
     * Notification counterpart of updateMsgDetail, replacing msg and attachment for rows with this
     * msg_id.
     */
    public void updateNotifyMsgDetail(String msgid, String msg, String attachment) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("msg", msg);
        contentValues.put("attachment", attachment);
        db.update(NOT_FWD_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(msgid)});
        db.close();
    }

    /**
     * Forwarded counterpart of updateMsgDetail; it is the only shown way the attachment of a
     * forwarded row is set.
     */
    public void updateFwdMsgDetail(String msgid, String msg, String attachment) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("msg", msg);
        contentValues.put("attachment", attachment);
        db.update(MSG_FWD_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(msgid)});
        db.close();
    }

    /**
     * Counts unread inbox rows, meaning read_status exactly 0. The limit caps the result at 100,
     * so 150 unread rows report 100, and a row inserted with any other status is never counted.
     */
    public int getUnreadCount() {
        int cnt = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        // ORDER BY has no effect on the count; only the limit of 100 does.
        Cursor cursor = db.rawQuery("select * from " + MSG_TBL + " where read_status=0 ORDER BY id DESC limit 100", null);
        cnt = cursor.getCount();
        cursor.close();
        db.close();

        return cnt;
    }

    /**
     * Notification counterpart of getUnreadCount, with the same cap: at most 100 rows whose
     * read_status is 0 are counted.
     */
    public int getUnreadNotiCount() {
        int cnt = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from " + NOT_FWD_TBL + " where read_status=0 ORDER BY id DESC limit 100", null);
        cnt = cursor.getCount();
        cursor.close();
        db.close();

        return cnt;
    }

    /**
     * Builds up to 100 inbox messages, newest id first, and returns an empty list rather than null
     * when the table has no rows.
     */
    public ArrayList<Message> getAllMessage() {
        ArrayList<Message> messageArrayList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from " + MSG_TBL + " ORDER BY id DESC limit 100", null);
        // The cursor is placed on the first row before the do-while loop, which reads the current
        // row before advancing; the count check keeps the loop from reading an empty cursor.
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            // Column positions are looked up once per query and reused for each row in the loop.
            int msgid = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwdEnable = cursor.getColumnIndex("fwdEnable");
            int read_status = cursor.getColumnIndex("read_status");
            int attachment = cursor.getColumnIndex("attachment");

            do {

                // The Message constructor takes composedid, msg_id, fromMsg, msg, sub, date and
                // time in that order, which differs from the table's column order.
                Message message = new Message(cursor.getString(composedid), cursor.getString(msgid), cursor.getString(fromMsg),
                        cursor.getString(msg), cursor.getString(sub),
                        cursor.getString(date), cursor.getString(time));
                // fwdEnable, read status and attachment are not constructor arguments, so they are
                // set separately on each message.
                message.setFwdEnable(cursor.getInt(fwdEnable));
                message.setStatus(cursor.getInt(read_status));
                message.setAttachment(cursor.getString(attachment));

                messageArrayList.add(message);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();

        return messageArrayList;
    }

    /**
     * Reads up to 100 forwarded messages, newest first; each gets its fwd name and attachment but
     * no read status, since that table has no read_status column.
     */
    public ArrayList<Message> getAllFwdMessage() {
        ArrayList<Message> messageArrayList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from " + MSG_FWD_TBL + " ORDER BY id DESC limit 100", null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            int msgid = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwdEnable = cursor.getColumnIndex("fwdEnable");
            int fwd_name = cursor.getColumnIndex("fwd_name");
            int attachment = cursor.getColumnIndex("attachment");

            do {

                Message message = new Message(cursor.getString(composedid), cursor.getString(msgid), cursor.getString(fromMsg),
                        cursor.getString(msg), cursor.getString(sub),
                        cursor.getString(date), cursor.getString(time));
                message.setFwdName(cursor.getString(fwd_name));
                message.setAttachment(cursor.getString(attachment));

                messageArrayList.add(message);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();

        return messageArrayList;
    }

    /**
     * Reads up to 100 notification messages newest first, filling fwdEnable, read status and
     * attachment just as getAllMessage does for the inbox.
     */
    public ArrayList<Message> getAllNotiMessage() {
        ArrayList<Message> messageArrayList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from " + NOT_FWD_TBL + " ORDER BY id DESC limit 100", null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            int msgid = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwdEnable = cursor.getColumnIndex("fwdEnable");
            int read_status = cursor.getColumnIndex("read_status");
            int attachment = cursor.getColumnIndex("attachment");

            do {

                Message message = new Message(cursor.getString(composedid), cursor.getString(msgid), cursor.getString(fromMsg),
                        cursor.getString(msg), cursor.getString(sub),
                        cursor.getString(date), cursor.getString(time));
                message.setFwdEnable(cursor.getInt(fwdEnable));
                message.setStatus(cursor.getInt(read_status));
                message.setAttachment(cursor.getString(attachment));

                messageArrayList.add(message);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();

        return messageArrayList;
    }

    /**
     * Returns the first inbox row with this msg_id as a Message, or null when none exists; it does
     * not change the read status.
     */
    public Message getMessage(String msgid) {
        Message message = null;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from " + MSG_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            int msid = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwdEnable = cursor.getColumnIndex("fwdEnable");
            int read_status = cursor.getColumnIndex("read_status");
            int attachment = cursor.getColumnIndex("attachment");

            message = new Message(cursor.getString(composedid), cursor.getString(msid), cursor.getString(fromMsg),
                    cursor.getString(msg), cursor.getString(sub),
                    cursor.getString(date), cursor.getString(time));
            message.setFwdEnable(cursor.getInt(fwdEnable));
            message.setStatus(cursor.getInt(read_status));
            message.setAttachment(cursor.getString(attachment));

        }
        cursor.close();
        db.close();

        return message;
    }

    /**
     * Returns the first forwarded row with this msg_id, with its fwd name and attachment, or null
     * when no row matches.
     */
    public Message getFwdMessage(String msgid) {
        Message message = null;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from " + MSG_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            int msid = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwdEnable = cursor.getColumnIndex("fwdEnable");
            int fwd_name = cursor.getColumnIndex("fwd_name");
            int attachment = cursor.getColumnIndex("attachment");

            message = new Message(cursor.getString(composedid), cursor.getString(msid), cursor.getString(fromMsg),
                    cursor.getString(msg), cursor.getString(sub),
                    cursor.getString(date), cursor.getString(time));
            message.setFwdName(cursor.getString(fwd_name));
            message.setAttachment(cursor.getString(attachment));

        }
        cursor.close();
        db.close();

        return message;
    }

    /**
     * Reading a notification also marks it read: the update runs first, so for an existing row the
     * returned message already reports status 1, and getUnreadNotiCount drops by one.
     */
    public Message getNotiMsg(String msgid) {
        // updateReadNotifyStatus opens and closes the database by itself, so a new writable handle
        // is taken on the next line.
        updateReadNotifyStatus(msgid);
        Message message = null;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from " + NOT_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            int msid = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwdEnable = cursor.getColumnIndex("fwdEnable");
            int read_status = cursor.getColumnIndex("read_status");
            int attachment = cursor.getColumnIndex("attachment");

            message = new Message(cursor.getString(composedid), cursor.getString(msid), cursor.getString(fromMsg),
                    cursor.getString(msg), cursor.getString(sub),
                    cursor.getString(date), cursor.getString(time));
            message.setFwdEnable(cursor.getInt(fwdEnable));
            message.setStatus(cursor.getInt(read_status));
            message.setAttachment(cursor.getString(attachment));

        }
        cursor.close();
        db.close();

        return message;
    }

    /**
     * Empties all message data by dropping the inbox, forwarded and notification tables and then
     * recreating them with no rows. The download table is never dropped, so stored URL-to-path
     * records survive this call.
     */
    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        String table = "DROP TABLE IF EXISTS " + MSG_TBL;
        db.execSQL(table);
        table = "DROP TABLE IF EXISTS " + MSG_FWD_TBL;
        db.execSQL(table);
        table = "DROP TABLE IF EXISTS " + NOT_FWD_TBL;
        db.execSQL(table);
        // Recreates the three dropped tables; its CREATE for the download table is skipped by IF
        // NOT EXISTS because that table still exists.
        onCreate(db);
        db.close();
    }
}
