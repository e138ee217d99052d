/*
 * Keeps message records, forwarded-message records, notification-message records and saved
 * download paths in a local SQLite database, and returns messages as Message objects. Callers get
 * one shared helper through getDatabase. Each public method then opens a writable connection, runs
 * one lookup or change, closes its cursor and the connection, and returns. In the three message
 * tables, rows are found by msg_id: the insert methods skip an id that is already stored, and the
 * update methods and single-message getters select by it. The list getters and unread counters
 * read at most the newest 100 rows by id, and clear drops and rebuilds the message tables.
 */
package app.quararix.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.quararix.com.Message;

import java.util.ArrayList;

/**
 * Helper whose onCreate lays out four tables; each other method wraps one query or write on those
 * tables.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Shared instance, created lazily by getDatabase and then reused on every later call.
     */
    private static Database database;
    /**
     * Table names are joined into the SQL text directly, while id and url values go in as bound ?
     * arguments.
     */
    private static final String MSG_TBL = "msg_tbl";
    private static final String NOT_FWD_TBL = "notify_fwd_tbl";
    private static final String MSG_FWD_TBL = "msg_fwd_tbl";
    private static final String DWN_TBL = "download_tbl";
    /**
     * Schema version handed to SQLiteOpenHelper; onUpgrade runs only when this number is raised
     * above the version stored in the database file.
     */
    private static final int VER = 1;

    /**
     * Private, so instances come only from getDatabase.
     */
    private Database(Context context) {
        super(context, "ro_db", null, VER);
    }

    /**
     * The first caller's Context is the one the shared helper keeps; a Context passed on a later
     * call is ignored because the instance already exists.
     */
    public static Database getDatabase(Context context) {
        if (database == null) {
            database = new Database(context);
        }
        return database;
    }

    /**
     * SQLiteOpenHelper calls this when the file is first created, and clear calls it again after
     * dropping tables; IF NOT EXISTS lets that second call recreate the three dropped tables while
     * leaving the download table as it is.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The main and notification tables share one column layout, including read_status and
        // fwdEnable; the forwarded table replaces those two columns with fwd_name. Because id is
        // an INTEGER PRIMARY KEY, SQLite fills it with increasing row ids, and the list queries
        // sort on it.
        String sql = "Create table IF NOT EXISTS " + MSG_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        sqLiteDatabase.execSQL(sql);
        System.out.println("msg_tbl created");
        sql = "Create table IF NOT EXISTS " + MSG_FWD_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,fwd_name text,date text,time text,attachment text)";
        sqLiteDatabase.execSQL(sql);
        System.out.println("msg_fwd_tbl created");
        sql = "Create table IF NOT EXISTS " + DWN_TBL + "(id INTEGER PRIMARY KEY,downloadPath text,downloadUrl text)";
        sqLiteDatabase.execSQL(sql);
        System.out.println("download_tbl created");
        sql = "Create table IF NOT EXISTS " + NOT_FWD_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        sqLiteDatabase.execSQL(sql);
        System.out.println("notify_fwd_tbl created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Adds a forwarded message unless a row with the same msg_id is already stored, and returns
     * true only when it inserted. The attachment column is not written here, so it stays null
     * until updateFwdMsgDetail sets it.
     */
    public boolean insertFwdMsg(String composedid, String msgid, String fromMsg, String msg, String sub, String date, String time, String fwd_name) {
        SQLiteDatabase db = getWritableDatabase();
        boolean insert = false;
        // The schema has no unique constraint on msg_id, so this lookup is what keeps ids from
        // repeating; String.valueOf turns a null id into the text null.
        Cursor c = db.rawQuery("select * from " + MSG_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        if (c.getCount() == 0) {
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
        // The cursor is closed before the connection so it is not left pointing at a closed
        // database.
        c.close();
        db.close();
        return insert;
    }

    /**
     * Records where the file for a URL was saved; if the URL is already present, its first path is
     * kept and a call with a new path changes nothing.
     */
    public void insertDownload(String url, String download) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + DWN_TBL + " where downloadUrl=?", new String[]{String.valueOf(url)});
        if (c.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("downloadPath", download);
            cv.put("downloadUrl", url);
            db.insert(DWN_TBL, null, cv);
        }
        c.close();
        db.close();
    }

    /**
     * Looks up a download by URL and returns a two-element array holding the saved path and then
     * the URL, or null when the URL was never recorded.
     */
    public String[] isHave(String url) {
        SQLiteDatabase db = getWritableDatabase();
        String[] path = null;
        Cursor c = db.rawQuery("select * from " + DWN_TBL + " where downloadUrl=?", new String[]{String.valueOf(url)});
        if (c.getCount() > 0) {
            // When the count is above zero, this first move lands on row one; insertDownload keeps
            // at most one row per URL, so no other row needs reading.
            c.moveToNext();
            path = new String[]{c.getString(c.getColumnIndex("downloadPath")), c.getString(c.getColumnIndex("downloadUrl"))};
        }
        c.close();
        db.close();
        return path;
    }

    /**
     * Stores a message in the main table with its forwarding flag and read status, and returns
     * true only when no row with that msg_id existed. Passing read_status 0 makes the row count
     * toward getUnreadCount; attachment is left null here and filled in later by updateMsgDetail.
     */
    public boolean insert(String composedid, String msgid, String fromMsg, String msg, String sub, String date, String time, int fwdStatus,
                          int read_status) {
        SQLiteDatabase db = getWritableDatabase();
        boolean insert = false;
        Cursor c = db.rawQuery("select * from " + MSG_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        if (c.getCount() == 0) {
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
        c.close();
        db.close();
        return insert;
    }

    /**
     * Same check-then-insert as insert, but into the notification table, whose unread rows are
     * counted by getUnreadNotiCount.
     */
    public boolean insertNotiMsg(String composedid, String msgid, String fromMsg, String msg, String sub, String date, String time, int fwdStatus,
                                 int read_status) {
        SQLiteDatabase db = getWritableDatabase();
        boolean insert = false;
        Cursor c = db.rawQuery("select * from " + NOT_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        if (c.getCount() == 0) {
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
        c.close();
        db.close();
        return insert;
    }

    /**
     * Sets read_status to 1 on every notification row whose msg_id matches; an unknown id updates
     * no rows and raises no error.
     */
    public void updateReadNotifyStatus(String id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("read_status", 1);
        db.update(NOT_FWD_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }


    /**
     * Main-table counterpart of updateReadNotifyStatus; once it runs, the message no longer counts
     * toward getUnreadCount.
     */
    public void updateReadStatus(String id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("read_status", 1);
        db.update(MSG_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Replaces both the text and the attachment of the matching main-table message. Passing null
     * for either field stores null, so a caller changing only one field must pass the current
     * value of the other.
     */
    public void updateMsgDetail(String id, String msg, String attachment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("msg", msg);
        contentValues.put("attachment", attachment);
        db.update(MSG_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Same two-column replacement as updateMsgDetail, applied to the notification table.
     */
    public void updateNotifyMsgDetail(String id, String msg, String attachment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("msg", msg);
        contentValues.put("attachment", attachment);
        db.update(NOT_FWD_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Same two-column replacement, applied to the forwarded table; this is the only method that
     * writes a forwarded row's attachment.
     */
    public void updateFwdMsgDetail(String id, String msg, String attachment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("msg", msg);
        contentValues.put("attachment", attachment);
        db.update(MSG_FWD_TBL, contentValues, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Counts unread main-table messages, meaning rows with read_status 0. LIMIT 100 caps the
     * result: with 150 unread rows the cursor holds 100, and the method returns 100.
     */
    public int getUnreadCount() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + MSG_TBL + " where read_status=0 ORDER BY id DESC limit 100", null);
        int num = c.getCount();
        c.close();
        db.close();
        return num;
    }

    /**
     * Same unread count for the notification table, capped at 100 in the same way.
     */
    public int getUnreadNotiCount() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + NOT_FWD_TBL + " where read_status=0 ORDER BY id DESC limit 100", null);
        int num = c.getCount();
        c.close();
        db.close();
        return num;
    }

    /**
     * Builds Message objects from the newest 100 main-table rows, highest id first, so the most
     * recently inserted message is at index 0. An empty table gives an empty list, not null.
     */
    public ArrayList<Message> getAllMessage() {
        ArrayList<Message> messageArrayList = new ArrayList<Message>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + MSG_TBL + " ORDER BY id DESC limit 100", null);
        // moveToFirst runs before the count check; on an empty cursor it only returns false, and
        // the if then skips the loop.
        c.moveToFirst();
        if (c.getCount() > 0) {
            // Column positions are looked up once, before the loop, and reused for every row.
            int msgid = c.getColumnIndex("msg_id");
            int msg = c.getColumnIndex("msg");
            int composedid = c.getColumnIndex("composedid");
            int sub = c.getColumnIndex("sub");
            int fromMsg = c.getColumnIndex("fromMsg");
            int date = c.getColumnIndex("date");
            int time = c.getColumnIndex("time");
            int fwdEnable = c.getColumnIndex("fwdEnable");
            int read_status = c.getColumnIndex("read_status");
            int attachment = c.getColumnIndex("attachment");
            // A do-while fits here because the cursor already sits on the first row; moveToNext
            // returns false after the last row and ends the loop.
            do {
                Message message = new Message(c.getString(composedid),c.getString(msgid), c.getString(fromMsg), c.getString(msg), c.getString(sub), c.getString(date), c.getString(time));
                message.setFwdEnable(c.getInt(fwdEnable));
                message.setStatus(c.getInt(read_status));
                message.setAttachment(c.getString(attachment));
                messageArrayList.add(message);

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return messageArrayList;
    }

    /**
     * Reads the newest 100 forwarded messages. These rows carry fwd_name in place of a forwarding
     * flag and read status, so those two fields of each Message are not set here.
     */
    public ArrayList<Message> getAllFwdMessage() {
        ArrayList<Message> messageArrayList = new ArrayList<Message>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + MSG_FWD_TBL + " ORDER BY id DESC limit 100", null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            int msgid = c.getColumnIndex("msg_id");
            int msg = c.getColumnIndex("msg");
            int composedid = c.getColumnIndex("composedid");
            int sub = c.getColumnIndex("sub");
            int fromMsg = c.getColumnIndex("fromMsg");
            int date = c.getColumnIndex("date");
            int time = c.getColumnIndex("time");
            c.getColumnIndex("fwdEnable");
            int fwd_name = c.getColumnIndex("fwd_name");
            int attachment = c.getColumnIndex("attachment");
            do {
                Message message = new Message(c.getString(composedid),c.getString(msgid), c.getString(fromMsg), c.getString(msg), c.getString(sub), c.getString(date), c.getString(time));
                message.setFwdName(c.getString(fwd_name));
                message.setAttachment(c.getString(attachment));
                messageArrayList.add(message);

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return messageArrayList;
    }

    /**
     * Notification-table version of getAllMessage, filling fwdEnable, read status and attachment
     * the same way.
     */
    public ArrayList<Message> getAllNotiMessage() {
        ArrayList<Message> messageArrayList = new ArrayList<Message>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + NOT_FWD_TBL + " ORDER BY id DESC limit 100", null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            int msgid = c.getColumnIndex("msg_id");
            int msg = c.getColumnIndex("msg");
            int composedid = c.getColumnIndex("composedid");
            int sub = c.getColumnIndex("sub");
            int fromMsg = c.getColumnIndex("fromMsg");
            int date = c.getColumnIndex("date");
            int time = c.getColumnIndex("time");
            int fwdEnable = c.getColumnIndex("fwdEnable");
            int read_status = c.getColumnIndex("read_status");
            int attachment = c.getColumnIndex("attachment");
            do {
                Message message = new Message(c.getString(composedid),c.getString(msgid), c.getString(fromMsg), c.getString(msg), c.getString(sub), c.getString(date), c.getString(time));
                message.setFwdEnable(c.getInt(fwdEnable));
                message.setStatus(c.getInt(read_status));
                message.setAttachment(c.getString(attachment));
                messageArrayList.add(message);

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return messageArrayList;
    }

    /**
     * Returns the main-table message with this msg_id, or null when none is stored; unlike
     * getNotiMsg, it leaves read_status unchanged.
     */
    public Message getMessage(String id) {
        Message message = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + MSG_TBL + " where msg_id=?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        if (c.getCount() > 0) {
            int msgid = c.getColumnIndex("msg_id");
            int msg = c.getColumnIndex("msg");
            int composedid = c.getColumnIndex("composedid");
            int sub = c.getColumnIndex("sub");
            int fromMsg = c.getColumnIndex("fromMsg");
            int date = c.getColumnIndex("date");
            int time = c.getColumnIndex("time");
            int fwdEnable = c.getColumnIndex("fwdEnable");
            int read_status = c.getColumnIndex("read_status");
            int attachment = c.getColumnIndex("attachment");
            message = new Message(c.getString(composedid),c.getString(msgid), c.getString(fromMsg), c.getString(msg), c.getString(sub), c.getString(date), c.getString(time));
            message.setFwdEnable(c.getInt(fwdEnable));
            message.setStatus(c.getInt(read_status));
            message.setAttachment(c.getString(attachment));
        }
        c.close();
        db.close();
        return message;
    }

    /**
     * Forwarded-table lookup by msg_id: it returns null when no row matches and sets fwd_name and
     * attachment on the Message it builds.
     */
    public Message getFwdMessage(String id) {
        Message message = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + MSG_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        if (c.getCount() > 0) {
            int msgid = c.getColumnIndex("msg_id");
            int msg = c.getColumnIndex("msg");
            int composedid = c.getColumnIndex("composedid");
            int sub = c.getColumnIndex("sub");
            int fromMsg = c.getColumnIndex("fromMsg");
            int date = c.getColumnIndex("date");
            int time = c.getColumnIndex("time");
            c.getColumnIndex("fwdEnable");
            int fwd_name = c.getColumnIndex("fwd_name");
            int attachment = c.getColumnIndex("attachment");
            message = new Message(c.getString(composedid),c.getString(msgid), c.getString(fromMsg), c.getString(msg), c.getString(sub), c.getString(date), c.getString(time));
            message.setFwdName(c.getString(fwd_name));
            message.setAttachment(c.getString(attachment));
        }
        c.close();
        db.close();
        return message;
    }

    /**
     * Marks the notification as read and then reads it back, so a message found here reports
     * status 1.
     */
    public Message getNotiMsg(String id) {
        // This update opens and closes its own connection before this method opens another;
        // running it first is why the row read below already has read_status 1.
        updateReadNotifyStatus(id);
        Message message = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + NOT_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        if (c.getCount() > 0) {
            int msgid = c.getColumnIndex("msg_id");
            int msg = c.getColumnIndex("msg");
            int composedid = c.getColumnIndex("composedid");
            int sub = c.getColumnIndex("sub");
            int fromMsg = c.getColumnIndex("fromMsg");
            int date = c.getColumnIndex("date");
            int time = c.getColumnIndex("time");
            int fwdEnable = c.getColumnIndex("fwdEnable");
            int read_status = c.getColumnIndex("read_status");
            int attachment = c.getColumnIndex("attachment");
            message = new Message(c.getString(composedid),c.getString(msgid), c.getString(fromMsg), c.getString(msg), c.getString(sub), c.getString(date), c.getString(time));
            message.setFwdEnable(c.getInt(fwdEnable));
            message.setStatus(c.getInt(read_status));
            message.setAttachment(c.getString(attachment));
        }
        c.close();
        db.close();
        return message;
    }


    /**
     * Empties the three message tables by dropping them and calling onCreate to rebuild them, so
     * ids start fresh. The download table is not dropped, so saved file paths survive.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        String table = "DROP TABLE IF EXISTS " + MSG_TBL;
        db.execSQL(table);
        table = "DROP TABLE IF EXISTS " + MSG_FWD_TBL;
        db.execSQL(table);
        table = "DROP TABLE IF EXISTS " + NOT_FWD_TBL;
        db.execSQL(table);
        // onCreate gets this same open connection, so the tables exist again before the connection
        // is closed.
        onCreate(db);
        db.close();
    }

}
