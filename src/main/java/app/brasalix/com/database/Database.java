/*
 * Stores the app's messages and download records in a local SQLite file through one shared helper
 * obtained with getDatabase. Incoming messages, forwarded messages and notification messages each
 * have their own table. Insert methods skip a msg_id that is already present, update methods are
 * keyed on msg_id, and read methods return Message objects newest first, at most 100 per list. A
 * fourth table maps a download URL to its saved path for isHave lookups. Each data method opens
 * the database, does its work and closes it again before returning.
 */
package app.brasalix.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.brasalix.com.Message;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {

    /**
     * Shared instance created on the first getDatabase call and returned by every later call for
     * the life of the process.
     */
    private static Database database;
    /**
     * Schema version passed to SQLiteOpenHelper; because onUpgrade does nothing, raising this
     * number on its own changes no existing table.
     */
    private static final int VER = 1;
    /**
     * Table names are joined directly into SQL text below, so they must stay plain identifiers.
     * MSG_TBL and NOT_FWD_TBL share one column layout, while MSG_FWD_TBL has fwd_name in place of
     * read_status and fwdEnable.
     */
    private static final String MSG_TBL = "msg_tbl";
    private static final String MSG_FWD_TBL = "msg_fwd_tbl";
    private static final String NOT_FWD_TBL = "notify_fwd_tbl";
    private static final String DWN_TBL = "download_tbl";

    private Database(Context context) {
        // Every instance opens the same file, named ro_db; the null argument selects the default
        // cursor factory.
        super(context, "ro_db", null, VER);
    }

    /**
     * Only the Context from the first call is kept; later calls ignore their argument and return
     * the cached helper.
     */
    public static Database getDatabase(Context context) {
        if (database == null) {
            database = new Database(context);
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper runs this when the file is first created, and clear also calls it
        // directly. Every statement therefore uses IF NOT EXISTS, so the download table, which
        // clear does not drop, is left in place without an error.
        String table = "Create table IF NOT EXISTS " + MSG_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        sqLiteDatabase.execSQL(table);
        System.out.println(MSG_TBL + " created");
        // Forwarded messages carry fwd_name and have no read_status or fwdEnable columns, so the
        // readers for this table set different Message fields.
        table = "Create table IF NOT EXISTS " + MSG_FWD_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,fwd_name text,date text,time text,attachment text)";
        sqLiteDatabase.execSQL(table);
        System.out.println(MSG_FWD_TBL + " created");
        table = "Create table IF NOT EXISTS " + DWN_TBL + "(id INTEGER PRIMARY KEY,downloadPath text,downloadUrl text)";
        sqLiteDatabase.execSQL(table);
        System.out.println(DWN_TBL + " created");

        // Same columns as MSG_TBL, so the same row-to-Message mapping serves both tables.
        table = "Create table IF NOT EXISTS " + NOT_FWD_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        sqLiteDatabase.execSQL(table);
        System.out.println(NOT_FWD_TBL + " created");

    }

    /**
     * Left empty, so a version change keeps every table and row exactly as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Looks up msg_id first and inserts only when no row has it, returning true only in that case.
     * For example, two calls with msg_id "7" store one row, and the second call returns false.
     * Attachment is not set here and stays NULL until updateFwdMsgDetail fills it.
     */
    public boolean insertFwdMsg(String composedid, String msg_id, String fromMsg, String msg, String sub, String date, String time, String fwd_name) {
        SQLiteDatabase db = getWritableDatabase();
        boolean inserted = false;
        String selctqry = "select * from " + MSG_FWD_TBL + " where msg_id=?";
        // String.valueOf turns a null msg_id into the text "null", while the insert stores SQL
        // NULL. A null msg_id therefore never matches, and each such call adds another row.
        Cursor cursor = db.rawQuery(selctqry, new String[]{String.valueOf(msg_id)});
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("composedid", composedid);
            values.put("msg_id", msg_id);
            values.put("msg", msg);
            values.put("fromMsg", fromMsg);
            values.put("sub", sub);
            values.put("date", date);
            values.put("time", time);
            values.put("fwd_name", fwd_name);
            db.insert(MSG_FWD_TBL, null, values);
            inserted = true;
        }
        cursor.close();
        db.close();
        return inserted;
    }

    /**
     * Records the path for a URL only once; a second call with the same URL keeps the first path
     * instead of replacing it.
     */
    public void insertDownload(String url, String download) {
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + DWN_TBL + " where downloadUrl=?";
        Cursor cursor = db.rawQuery(selctqry, new String[]{String.valueOf(url)});
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("downloadPath", download);
            values.put("downloadUrl", url);
            db.insert(DWN_TBL, null, values);
        }
        cursor.close();
        db.close();
    }

    /**
     * Returns {downloadPath, downloadUrl} from the first row that matches url, or null when
     * insertDownload has never recorded that URL.
     */
    public String[] isHave(String url) {
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + DWN_TBL + " where downloadUrl=?";
        String[] strings = null;
        Cursor cursor = db.rawQuery(selctqry, new String[]{String.valueOf(url)});
        if (cursor.getCount() > 0) {
            // A new cursor sits before its first row, so this single step lands on the first
            // match, which the count check guarantees exists.
            cursor.moveToNext();
            int downloadPathIndex = cursor.getColumnIndex("downloadPath");
            int downloadUrlIndex = cursor.getColumnIndex("downloadUrl");
            strings = new String[]{cursor.getString(downloadPathIndex), cursor.getString(downloadUrlIndex)};
        }
        cursor.close();
        db.close();
        return strings;
    }

    /**
     * Same once-per-msg_id rule as insertFwdMsg, applied to the main table. fwdenable and
     * read_status are stored as given, and getUnreadCount counts the rows whose read_status is 0.
     */
    public boolean insert(String composedid, String msg_id, String fromMsg, String msg, String sub, String date, String time, int fwdenable, int read_status) {
        SQLiteDatabase db = getWritableDatabase();
        boolean inserted = false;
        String selctqry = "select * from " + MSG_TBL + " where msg_id=?";
        Cursor cursor = db.rawQuery(selctqry, new String[]{String.valueOf(msg_id)});
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("composedid", composedid);
            values.put("msg_id", msg_id);
            values.put("msg", msg);
            values.put("fromMsg", fromMsg);
            values.put("sub", sub);
            values.put("date", date);
            values.put("time", time);
            values.put("fwdEnable", fwdenable);
            values.put("read_status", read_status);
            db.insert(MSG_TBL, null, values);
            inserted = true;
        }
        cursor.close();
        db.close();
        return inserted;
    }

    /**
     * Mirrors insert for the notification table. One msg_id can exist in both tables, because each
     * duplicate check looks only at its own table.
     */
    public boolean insertNotiMsg(String composedid, String msg_id, String fromMsg, String msg, String sub, String date, String time, int fwdenable, int read_status) {
        SQLiteDatabase db = getWritableDatabase();
        boolean inserted = false;
        String selctqry = "select * from " + NOT_FWD_TBL + " where msg_id=?";
        Cursor cursor = db.rawQuery(selctqry, new String[]{String.valueOf(msg_id)});
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("composedid", composedid);
            values.put("msg_id", msg_id);
            values.put("msg", msg);
            values.put("fromMsg", fromMsg);
            values.put("sub", sub);
            values.put("date", date);
            values.put("time", time);
            values.put("fwdEnable", fwdenable);
            values.put("read_status", read_status);
            db.insert(NOT_FWD_TBL, null, values);
            inserted = true;
        }
        cursor.close();
        db.close();
        return inserted;
    }

    /**
     * Sets read_status to 1 on every notification row with this msg_id; an id with no row updates
     * nothing.
     */
    public void updateReadNotifyStatus(String id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("read_status", 1);
        db.update(NOT_FWD_TBL, values, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Same as updateReadNotifyStatus, applied to the main table; it is the step that removes a
     * message from getUnreadCount.
     */
    public void updateReadStatus(String id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("read_status", 1);
        db.update(MSG_TBL, values, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Overwrites msg and attachment together, so passing null for either sets that column to NULL.
     * Rows are inserted without an attachment, so this method is what sets it.
     */
    public void updateMsgDetail(String id, String msg, String attachment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("attachment", attachment);
        db.update(MSG_TBL, values, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Notification-table counterpart of updateMsgDetail, with the same rule that both columns are
     * always written.
     */
    public void updateNotifyMsgDetail(String id, String msg, String attachment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("attachment", attachment);
        db.update(NOT_FWD_TBL, values, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Forwarded-table counterpart of updateMsgDetail; fwd_name is left untouched.
     */
    public void updateFwdMsgDetail(String id, String msg, String attachment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("attachment", attachment);
        db.update(MSG_FWD_TBL, values, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Counts only unread rows that fall within the LIMIT of 100, so the result never exceeds 100.
     * With 150 unread rows it returns 100. ORDER BY only changes which rows are chosen, not how
     * many.
     */
    public int getUnreadCount() {
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + MSG_TBL + " where read_status=0 ORDER BY id DESC limit 100";
        Cursor cursor = db.rawQuery(selctqry, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Same capped count as getUnreadCount, applied to the notification table.
     */
    public int getUnreadNotiCount() {
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + NOT_FWD_TBL + " where read_status=0 ORDER BY id DESC limit 100";
        Cursor cursor = db.rawQuery(selctqry, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Builds up to 100 Message objects from the main table, highest id first, so the most recently
     * inserted rows come first. An empty table gives an empty list, never null.
     */
    public ArrayList<Message> getAllMessage() {
        ArrayList<Message> messageArrayList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + MSG_TBL + " ORDER BY id DESC limit 100";
        Cursor cursor = db.rawQuery(selctqry, null);
        // The count check below guards the do-while, which reads a row before it tests moveToNext
        // and would otherwise read from an empty cursor.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            // Column indexes are looked up once before the loop and then reused for every row.
            int msg_id = cursor.getColumnIndex("msg_id");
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
                // The seven text columns go to the constructor in the order composedid, msg_id,
                // fromMsg, msg, sub, date, time; the remaining columns are applied through
                // setters.
                Message msg1 = new Message(cursor.getString(composedid), cursor.getString(msg_id), cursor.getString(fromMsg), cursor.getString(msg), cursor.getString(sub), cursor.getString(date), cursor.getString(time));
                msg1.setFwdEnable(cursor.getInt(fwdEnable));
                msg1.setStatus(cursor.getInt(read_status));
                msg1.setAttachment(cursor.getString(attachment));
                messageArrayList.add(msg1);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messageArrayList;
    }

    /**
     * Same newest-first, 100-row listing for forwarded messages. Each entry gets fwd_name instead
     * of fwdEnable and a read status, since this table has neither.
     */
    public ArrayList<Message> getAllFwdMessage() {
        ArrayList<Message> messageArrayList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + MSG_FWD_TBL + " ORDER BY id DESC limit 100";
        Cursor cursor = db.rawQuery(selctqry, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int msg_id = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwd_name = cursor.getColumnIndex("fwd_name");
            int attachment = cursor.getColumnIndex("attachment");
            do {
                Message msg1 = new Message(cursor.getString(composedid), cursor.getString(msg_id), cursor.getString(fromMsg), cursor.getString(msg), cursor.getString(sub), cursor.getString(date), cursor.getString(time));
                msg1.setFwdName(cursor.getString(fwd_name));
                msg1.setAttachment(cursor.getString(attachment));
                messageArrayList.add(msg1);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messageArrayList;
    }

    /**
     * Same listing as getAllMessage, read from the notification table with identical column
     * handling.
     */
    public ArrayList<Message> getAllNotiMessage() {
        ArrayList<Message> messageArrayList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + NOT_FWD_TBL + " ORDER BY id DESC limit 100";
        Cursor cursor = db.rawQuery(selctqry, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int msg_id = cursor.getColumnIndex("msg_id");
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
                Message msg1 = new Message(cursor.getString(composedid), cursor.getString(msg_id), cursor.getString(fromMsg), cursor.getString(msg), cursor.getString(sub), cursor.getString(date), cursor.getString(time));
                msg1.setFwdEnable(cursor.getInt(fwdEnable));
                msg1.setStatus(cursor.getInt(read_status));
                msg1.setAttachment(cursor.getString(attachment));
                messageArrayList.add(msg1);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messageArrayList;
    }

    /**
     * Returns the main-table message with this msg_id, or null when there is none; if several rows
     * share the id, only the first is read. Reading here does not change read_status, which
     * updateReadStatus handles.
     */
    public Message getMessage(String id) {
        Message msg1 = null;
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + MSG_TBL + " where msg_id=?";
        Cursor cursor = db.rawQuery(selctqry, new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int msg_id = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwdEnable = cursor.getColumnIndex("fwdEnable");
            int read_status = cursor.getColumnIndex("read_status");
            int attachment = cursor.getColumnIndex("attachment");
            msg1 = new Message(cursor.getString(composedid), cursor.getString(msg_id), cursor.getString(fromMsg), cursor.getString(msg), cursor.getString(sub), cursor.getString(date), cursor.getString(time));
            msg1.setFwdEnable(cursor.getInt(fwdEnable));
            msg1.setStatus(cursor.getInt(read_status));
            msg1.setAttachment(cursor.getString(attachment));
        }
        cursor.close();
        db.close();
        return msg1;
    }

    /**
     * Returns the forwarded message with this msg_id, or null, filling fwd_name and attachment.
     */
    public Message getFwdMessage(String id) {
        Message msg1 = null;
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + MSG_FWD_TBL + " where msg_id=?";
        Cursor cursor = db.rawQuery(selctqry, new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int msg_id = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwd_name = cursor.getColumnIndex("fwd_name");
            int attachment = cursor.getColumnIndex("attachment");
            msg1 = new Message(cursor.getString(composedid), cursor.getString(msg_id), cursor.getString(fromMsg), cursor.getString(msg), cursor.getString(sub), cursor.getString(date), cursor.getString(time));
            msg1.setFwdName(cursor.getString(fwd_name));
            msg1.setAttachment(cursor.getString(attachment));
        }
        cursor.close();
        db.close();
        return msg1;
    }

    /**
     * Returns the notification with this msg_id, or null when none exists.
     */
    public Message getNotiMsg(String id) {
        // Marking the row read before the select means a found message always comes back with
        // status 1. For example, a row stored with read_status 0 is returned with 1 and no longer
        // counts in getUnreadNotiCount.
        updateReadNotifyStatus(id);
        Message msg1 = null;
        SQLiteDatabase db = getWritableDatabase();
        String selctqry = "select * from " + NOT_FWD_TBL + " where msg_id=?";
        Cursor cursor = db.rawQuery(selctqry, new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int msg_id = cursor.getColumnIndex("msg_id");
            int msg = cursor.getColumnIndex("msg");
            int composedid = cursor.getColumnIndex("composedid");
            int sub = cursor.getColumnIndex("sub");
            int fromMsg = cursor.getColumnIndex("fromMsg");
            int date = cursor.getColumnIndex("date");
            int time = cursor.getColumnIndex("time");
            int fwdEnable = cursor.getColumnIndex("fwdEnable");
            int read_status = cursor.getColumnIndex("read_status");
            int attachment = cursor.getColumnIndex("attachment");
            msg1 = new Message(cursor.getString(composedid), cursor.getString(msg_id), cursor.getString(fromMsg), cursor.getString(msg), cursor.getString(sub), cursor.getString(date), cursor.getString(time));
            msg1.setFwdEnable(cursor.getInt(fwdEnable));
            msg1.setStatus(cursor.getInt(read_status));
            msg1.setAttachment(cursor.getString(attachment));
        }
        cursor.close();
        db.close();
        return msg1;
    }

    /**
     * Drops the three message tables and rebuilds them empty through onCreate. The download table
     * is not dropped, and the IF NOT EXISTS in onCreate leaves it and its rows as they were.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        String table = "DROP TABLE IF EXISTS " + MSG_TBL;
        db.execSQL(table);
        table = "DROP TABLE IF EXISTS " + MSG_FWD_TBL;
        db.execSQL(table);
        table = "DROP TABLE IF EXISTS " + NOT_FWD_TBL;
        db.execSQL(table);
        onCreate(db);
        db.close();
    }

}
