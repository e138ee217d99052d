/*
 * Keeps received messages, forwarded messages, notification messages and download records in one
 * local SQLite file. Each table is queried by a string msg_id (or by URL for downloads). Callers
 * get one shared helper through getDatabase. Every public method opens the writable database, does
 * its work, then closes it before returning. The insert methods skip any msg_id already present,
 * the update methods fill in text, attachment and read state later, and the readers rebuild
 * Message objects from the newest rows.
 */
package app.valnebex.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.valnebex.com.Message;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {

    /**
     * Holds the single helper that getDatabase creates on its first call and returns on every
     * later call.
     */
    private static Database database;
    /**
     * The message table and the notification table have the same columns; the forward table swaps
     * read_status and fwdEnable for fwd_name; the download table only maps a URL to a local path.
     */
    private static final String MSG_TBL = "msg_tbl", MSG_FWD_TBL = "msg_fwd_tbl", DWN_TBL = "download_tbl", NOT_FWD_TBL = "notify_fwd_tbl";
    /**
     * onCreate runs only when the file has no schema yet; raising this number would route through
     * onUpgrade instead, whose body is empty.
     */
    private static final int VER = 1;

    private Database(Context context) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, "ro_db", null, VER);
    }

    /**
     * Later calls ignore their context argument and return the helper built from the first context
     * given.
     */
    public static Database getDatabase(Context context) {
        if (database == null)
            database = new Database(context);
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS on every table lets clear() call this method again on a live database: it
        // recreates the three dropped tables and leaves the download table and its rows untouched.
        String q = "Create table IF NOT EXISTS " + MSG_TBL + "(id INTEGER PRIMARY KEY," +
                "composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        db.execSQL(q);
        System.out.println(MSG_TBL + " created");

        q = "Create table IF NOT EXISTS " + MSG_FWD_TBL + "(id INTEGER PRIMARY KEY," +
                "composedid text,msg_id text,fromMsg text,msg text,sub text,fwd_name text,date text,time text,attachment text)";
        db.execSQL(q);
        System.out.println(MSG_FWD_TBL + " created");

        q = "Create table IF NOT EXISTS " + DWN_TBL + "(id INTEGER PRIMARY KEY," +
                "downloadPath text,downloadUrl text)";

        db.execSQL(q);
        System.out.println(DWN_TBL + " created");

        q = "Create table IF NOT EXISTS " + NOT_FWD_TBL + "(id INTEGER PRIMARY KEY," +
                "composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        db.execSQL(q);
        System.out.println(NOT_FWD_TBL + " created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public boolean insertFwdMsg(String composedid, String id, String from, String msg, String sub, String date,
                                String time, String name) {
        SQLiteDatabase db = getWritableDatabase();
        boolean isAdd = false;
        // A msg_id that is already stored makes this return false and leaves the existing row as
        // it was, so a repeated delivery of one forwarded message never adds a second row.
        Cursor cursor = db.rawQuery("select * from " + MSG_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(id)});
        if (cursor.getCount() == 0) {
            ContentValues val = new ContentValues();
            val.put("composedid", composedid);
            val.put("msg_id", id);
            val.put("msg", msg);
            val.put("fromMsg", from);
            val.put("sub", sub);
            val.put("date", date);
            val.put("time", time);
            // The attachment column is not written here, so it stays null until updateFwdMsgDetail
            // sets it.
            val.put("fwd_name", name);
            db.insert(MSG_FWD_TBL, null, val);
            isAdd = true;
        }
        cursor.close();
        db.close();
        return isAdd;
    }

    public void insertDownload(String url, String path) {
        SQLiteDatabase db = getWritableDatabase();
        // Keeps one row per URL. A later call with the same URL but a different path is ignored,
        // and the first path stays in place.
        Cursor cursor = db.rawQuery("select * from " + DWN_TBL + " where downloadUrl=?", new String[]{String.valueOf(url)});
        if (cursor.getCount() == 0) {
            ContentValues val = new ContentValues();
            val.put("downloadPath", path);
            val.put("downloadUrl", url);
            db.insert(DWN_TBL, null, val);
        }
        cursor.close();
        db.close();
    }

    /**
     * Returns null when the URL has no row; otherwise returns a two-element array with the stored
     * path at index 0 and the URL at index 1, read from the first matching row.
     */
    public String[] isHave(String url) {
        SQLiteDatabase db = getWritableDatabase();
        String[] downloadData = null;
        Cursor c = db.rawQuery("select * from " + DWN_TBL + " where downloadUrl=?", new String[]{String.valueOf(url)});
        if (c.getCount() > 0) {
            // The cursor starts before the first row, so this move is needed before any getString
            // call.
            c.moveToNext();
            downloadData = new String[2];
            downloadData[0] = c.getString(c.getColumnIndex("downloadPath"));
            downloadData[1] = c.getString(c.getColumnIndex("downloadUrl"));
        }
        c.close();
        db.close();
        return downloadData;
    }

    public boolean insert(String composedid, String id, String from, String msg, String sub, String date,
                          String time, int fwd, int read) {
        SQLiteDatabase db = getWritableDatabase();
        boolean isAdd = false;
        // Returns true only when no row with this msg_id existed before. The sub argument
        // is stored in the sub column, and fwd and read go in as given.
        Cursor cursor = db.rawQuery("select * from " + MSG_TBL + " where msg_id=?", new String[]{String.valueOf(id)});
        // The attachment column is left unset on insert; updateMsgDetail writes it afterwards.
        if (cursor.getCount() == 0) {
            ContentValues val = new ContentValues();
            val.put("composedid", composedid);
            val.put("msg_id", id);
            val.put("msg", msg);
            val.put("fromMsg", from);
            val.put("sub", sub);
            val.put("date", date);
            val.put("time", time);
            val.put("fwdEnable", fwd);
            val.put("read_status", read);
            db.insert(MSG_TBL, null, val);
            isAdd = true;
        }
        cursor.close();
        db.close();
        return isAdd;
    }

    public boolean insertNotiMsg(String composedid, String id, String from, String msg, String sub, String date,
                                 String time, int fwd, int read) {
        SQLiteDatabase db = getWritableDatabase();
        boolean isAdd = false;
        // Uses the same check-then-insert on msg_id as insert, but against the notification table,
        // so one id can exist in both tables independently.
        Cursor cursor = db.rawQuery("select * from " + NOT_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(id)});
        if (cursor.getCount() == 0) {
            ContentValues val = new ContentValues();
            val.put("composedid", composedid);
            val.put("msg_id", id);
            val.put("msg", msg);
            val.put("fromMsg", from);
            val.put("sub", sub);
            val.put("date", date);
            val.put("time", time);
            val.put("fwdEnable", fwd);
            val.put("read_status", read);
            db.insert(NOT_FWD_TBL, null, val);
            isAdd = true;
        }
        cursor.close();
        db.close();
        return isAdd;
    }

    public void updateReadNotifyStatus(String id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues val = new ContentValues();
        // Read state uses 1 for read and 0 for unread, which is what the unread counters filter
        // on.
        val.put("read_status", 1);
        // Updates every row with this msg_id; an id that matches nothing changes no row and raises
        // no error.
        db.update(NOT_FWD_TBL, val, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    public void updateReadStatus(String id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues val = new ContentValues();
        val.put("read_status", 1);
        db.update(MSG_TBL, val, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Overwrites both msg and attachment together, so passing null for one of them clears that
     * column.
     */
    public void updateMsgDetail(String id, String msg, String attachment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues val = new ContentValues();
        val.put("msg", msg);
        val.put("attachment", attachment);
        db.update(MSG_TBL, val, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    public void updateNotifyMsgDetail(String id, String msg, String attachment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues val = new ContentValues();
        val.put("msg", msg);
        val.put("attachment", attachment);
        db.update(NOT_FWD_TBL, val, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    public void updateFwdMsgDetail(String id, String msg, String attachment) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues val = new ContentValues();
        val.put("msg", msg);
        val.put("attachment", attachment);
        db.update(MSG_FWD_TBL, val, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    public int getUnreadCount() {
        SQLiteDatabase db = getWritableDatabase();
        // The limit caps the result: with 150 unread rows this returns 100. The ORDER BY does not
        // change the count.
        String q = "select * from " + MSG_TBL + " where read_status=0 ORDER BY id DESC limit 100";
        Cursor c = db.rawQuery(q, null);
        int unreadcount = c.getCount();
        c.close();
        db.close();
        return unreadcount;
    }

    public int getUnreadNotiCount() {
        SQLiteDatabase db = getWritableDatabase();
        // Same cap as getUnreadCount: at most 100 unread notification rows are counted.
        String q = "select * from " + NOT_FWD_TBL + " where read_status=0 ORDER BY id DESC limit 100";
        Cursor c = db.rawQuery(q, null);
        int unreadcount = c.getCount();
        c.close();
        db.close();
        return unreadcount;
    }

    public ArrayList<Message> getAllMessage() {
        ArrayList<Message> list = new ArrayList<Message>();
        SQLiteDatabase db = getWritableDatabase();
        // Takes the 100 rows with the highest id, newest first, since ids grow as rows are
        // inserted.
        String q = "select * from " + MSG_TBL + " ORDER BY id DESC limit 100";
        Cursor c = db.rawQuery(q, null);
        // Moving first, then checking the count, lets the do-while below read the first row
        // directly. An empty table skips the block and returns an empty list.
        c.moveToFirst();
        if (c.getCount() > 0) {
            // Column positions are looked up once, before the loop, and then reused for every row.
            int uid = c.getColumnIndex("msg_id");
            int desc = c.getColumnIndex("msg");
            int owner = c.getColumnIndex("composedid");
            int name = c.getColumnIndex("sub");
            int address = c.getColumnIndex("fromMsg");
            int type = c.getColumnIndex("date");
            int date = c.getColumnIndex("time");
            int fwdp = c.getColumnIndex("fwdEnable");
            int is_read = c.getColumnIndex("read_status");
            int attachment = c.getColumnIndex("attachment");
            do {
                // Constructor arguments are composedid, msg_id, fromMsg, msg, sub, date and time,
                // in that order. The local variable names here do not match the columns they hold.
                Message factory = new Message(c.getString(owner), c.getString(uid), c.getString(address), c.getString(desc),
                        c.getString(name), c.getString(type), c.getString(date));
                factory.setFwdEnable(c.getInt(fwdp));
                factory.setStatus(c.getInt(is_read));
                factory.setAttachment(c.getString(attachment));
                list.add(factory);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    public ArrayList<Message> getAllFwdMessage() {
        ArrayList<Message> list = new ArrayList<Message>();
        SQLiteDatabase db = getWritableDatabase();
        // Forward rows carry no read state or forward flag. So only fwd_name and attachment are
        // set on each Message beyond the constructor fields.
        String q = "select * from " + MSG_FWD_TBL + " ORDER BY id DESC limit 100";
        Cursor c = db.rawQuery(q, null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            int uid = c.getColumnIndex("msg_id");
            int desc = c.getColumnIndex("msg");
            int owner = c.getColumnIndex("composedid");
            int name = c.getColumnIndex("sub");
            int address = c.getColumnIndex("fromMsg");
            int type = c.getColumnIndex("date");
            int date = c.getColumnIndex("time");
            c.getColumnIndex("fwdEnable");
            int fwdname = c.getColumnIndex("fwd_name");
            int attachment = c.getColumnIndex("attachment");
            do {
                Message factory = new Message(c.getString(owner), c.getString(uid), c.getString(address), c.getString(desc),
                        c.getString(name), c.getString(type), c.getString(date));
                // The forward table's fwd_name column is copied into the Message; the other two
                // message tables have no such column.
                factory.setFwdName(c.getString(fwdname));
                factory.setAttachment(c.getString(attachment));
                list.add(factory);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    public ArrayList<Message> getAllNotiMessage() {
        ArrayList<Message> list = new ArrayList<Message>();
        SQLiteDatabase db = getWritableDatabase();
        // Reads the notification table with the same newest-first, 100-row limit as getAllMessage
        // and fills the same fields.
        String q = "select * from " + NOT_FWD_TBL + " ORDER BY id DESC limit 100";
        Cursor c = db.rawQuery(q, null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            int uid = c.getColumnIndex("msg_id");
            int desc = c.getColumnIndex("msg");
            int owner = c.getColumnIndex("composedid");
            int name = c.getColumnIndex("sub");
            int address = c.getColumnIndex("fromMsg");
            int type = c.getColumnIndex("date");
            int date = c.getColumnIndex("time");
            int fwdp = c.getColumnIndex("fwdEnable");
            int is_read = c.getColumnIndex("read_status");
            int attachment = c.getColumnIndex("attachment");
            do {
                Message factory = new Message(c.getString(owner), c.getString(uid), c.getString(address), c.getString(desc),
                        c.getString(name), c.getString(type), c.getString(date));
                factory.setFwdEnable(c.getInt(fwdp));
                factory.setStatus(c.getInt(is_read));
                factory.setAttachment(c.getString(attachment));
                list.add(factory);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Returns null when no row has this msg_id. Insert keeps ids unique, so at most one row is
     * read.
     */
    public Message getMessage(String id) {
        Message factory = null;
        SQLiteDatabase db = getWritableDatabase();
        String q = "select * from " + MSG_TBL + " where msg_id=?";
        Cursor c = db.rawQuery(q, new String[]{String.valueOf(id)});
        c.moveToFirst();
        // Because moveToFirst ran before this check, an empty cursor just skips the block and
        // leaves factory null.
        if (c.getCount() > 0) {
            int uid = c.getColumnIndex("msg_id");
            int desc = c.getColumnIndex("msg");
            int owner = c.getColumnIndex("composedid");
            int name = c.getColumnIndex("sub");
            int address = c.getColumnIndex("fromMsg");
            int type = c.getColumnIndex("date");
            int date = c.getColumnIndex("time");
            int fwdp = c.getColumnIndex("fwdEnable");
            int is_read = c.getColumnIndex("read_status");
            int attachment = c.getColumnIndex("attachment");
            factory = new Message(c.getString(owner), c.getString(uid), c.getString(address), c.getString(desc),
                    c.getString(name), c.getString(type), c.getString(date));
            factory.setFwdEnable(c.getInt(fwdp));
            factory.setStatus(c.getInt(is_read));
            factory.setAttachment(c.getString(attachment));
        }
        c.close();
        db.close();
        return factory;
    }

    /**
     * Returns null when the forward table has no row for this id.
     */
    public Message getFwdMessage(String id) {
        Message factory = null;
        SQLiteDatabase db = getWritableDatabase();
        String q = "select * from " + MSG_FWD_TBL + " where msg_id=?";
        Cursor c = db.rawQuery(q, new String[]{String.valueOf(id)});
        c.moveToFirst();
        if (c.getCount() > 0) {
            int uid = c.getColumnIndex("msg_id");
            int desc = c.getColumnIndex("msg");
            int owner = c.getColumnIndex("composedid");
            int name = c.getColumnIndex("sub");
            int address = c.getColumnIndex("fromMsg");
            int type = c.getColumnIndex("date");
            int date = c.getColumnIndex("time");
            c.getColumnIndex("fwdEnable");
            int fwdname = c.getColumnIndex("fwd_name");
            int attachment = c.getColumnIndex("attachment");
            factory = new Message(c.getString(owner), c.getString(uid), c.getString(address), c.getString(desc),
                    c.getString(name), c.getString(type), c.getString(date));
            factory.setFwdName(c.getString(fwdname));
            factory.setAttachment(c.getString(attachment));
        }
        c.close();
        db.close();
        return factory;
    }

    public Message getNotiMsg(String id) {
        // The read flag is set before the query, so a found row comes back with status 1.
        // updateReadNotifyStatus closes the database, and the getWritableDatabase call below opens
        // it again.
        updateReadNotifyStatus(id);
        Message factory = null;
        // Opening here, after the update above has closed its handle, gives this query a fresh
        // database.
        SQLiteDatabase db = getWritableDatabase();
        String q = "select * from " + NOT_FWD_TBL + " where msg_id=?";
        Cursor c = db.rawQuery(q, new String[]{String.valueOf(id)});
        c.moveToFirst();
        if (c.getCount() > 0) {
            int uid = c.getColumnIndex("msg_id");
            int desc = c.getColumnIndex("msg");
            int owner = c.getColumnIndex("composedid");
            int name = c.getColumnIndex("sub");
            int address = c.getColumnIndex("fromMsg");
            int type = c.getColumnIndex("date");
            int date = c.getColumnIndex("time");
            int fwdp = c.getColumnIndex("fwdEnable");
            int is_read = c.getColumnIndex("read_status");
            int attachment = c.getColumnIndex("attachment");
            factory = new Message(c.getString(owner), c.getString(uid), c.getString(address), c.getString(desc),
                    c.getString(name), c.getString(type), c.getString(date));
            factory.setFwdEnable(c.getInt(fwdp));
            factory.setStatus(c.getInt(is_read));
            factory.setAttachment(c.getString(attachment));
        }
        c.close();
        db.close();
        return factory;
    }

    /**
     * Drops the message, forward and notification tables and recreates them empty. The download
     * table is not dropped, so stored download paths survive a clear.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        String table = "DROP TABLE IF EXISTS " + MSG_TBL;
        db.execSQL(table);

        table = "DROP TABLE IF EXISTS " + MSG_FWD_TBL;
        db.execSQL(table);

        table = "DROP TABLE IF EXISTS " + NOT_FWD_TBL;
        db.execSQL(table);

        // The same open handle is passed to onCreate, so the tables are rebuilt before the
        // database is closed.
        onCreate(db);
        db.close();
    }
}
