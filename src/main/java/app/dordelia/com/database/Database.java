/*
 * Keeps messages in a local SQLite file through one shared helper. Three tables hold inbox
 * messages, forwarded messages and notification messages, and a fourth maps download URLs to local
 * file paths. Each data method opens the writable database, runs its lookup, insert, update or
 * read, then closes it, so callers need nothing beyond getDatabase. Inserts first look up msg_id
 * (or downloadUrl) and skip items already stored, so a repeated delivery leaves one row. List
 * reads rebuild Message objects from the newest 100 rows by id, and clear recreates the three
 * message tables empty.
 */
package app.dordelia.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.dordelia.com.Message;

import java.util.ArrayList;

/**
 * Local store for messages, forwarded messages, notifications and downloaded files
 */
public class Database extends SQLiteOpenHelper{
    /**
     * Schema version handed to SQLiteOpenHelper; onCreate runs only when the file does not exist
     * yet, and raising this value sends existing installs to onUpgrade instead.
     */
    private final static int VER = 1;
    /**
     * Table names are pasted into every SQL string below; since onCreate only runs on a fresh
     * file, renaming one would make queries on existing installs target a table that was never
     * created.
     */
    private final static String MSG_TBL = "msg_tbl";
    private final static String MSG_FWD_TBL = "msg_fwd_tbl";
    private final static String DWN_TBL = "download_tbl";
    private final static String NOT_FWD_TBL = "notify_fwd_tbl";
    /**
     * Single instance shared by all callers, created lazily in getDatabase.
     */
    private static Database database = null;

    /**
     * Private so that instances only come from getDatabase; the file is named "ro_db" and a null
     * cursor factory means the default cursors are used.
     */
    private Database(Context context) {
        super(context, "ro_db", null, VER);
    }

    /**
     * Returns the same helper on every call once created; only the context passed on the first
     * call is kept, and later contexts are ignored.
     */
    public static Database getDatabase(Context context){
        if(database==null)
            database = new Database(context);
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id INTEGER PRIMARY KEY makes SQLite assign increasing row ids on insert, which the ORDER
        // BY id DESC reads rely on for newest-first order. msg_id carries no unique constraint;
        // uniqueness comes only from the lookups in the insert methods.
        String CREATE_TABLE = "Create table IF NOT EXISTS " + MSG_TBL + "(" + "id INTEGER PRIMARY KEY,"+"composedid text,"+
                "msg_id text,"+ "fromMsg text,"+ "msg text,"+ "sub text,"+ "date text,"+
                "time text,"+"read_status int,"+"fwdEnable int,"+"attachment text)";
        db.execSQL(CREATE_TABLE);
        System.out.println(MSG_TBL +" created");

        // Forwarded rows carry fwd_name but have no read_status or fwdEnable columns, so they take
        // no part in unread counts.
        CREATE_TABLE = "Create table IF NOT EXISTS " + MSG_FWD_TBL + "(" + "id INTEGER PRIMARY KEY,"+
                "composedid text,"+ "msg_id text,"+ "fromMsg text,"+ "msg text,"+ "sub text,"+
                "fwd_name text,"+ "date text,"+ "time text,"+"attachment text)";
        db.execSQL(CREATE_TABLE);
        System.out.println(MSG_FWD_TBL +" created");

        // Each row pairs a remote URL with the local path it was saved to.
        CREATE_TABLE = "Create table IF NOT EXISTS " + DWN_TBL + "(" + "id INTEGER PRIMARY KEY,"+
                "downloadPath text,"+"downloadUrl text)";
        db.execSQL(CREATE_TABLE);
        System.out.println(DWN_TBL +" created");

        // Same columns as the inbox table, so notification rows are read into Message the same
        // way.
        CREATE_TABLE = "Create table IF NOT EXISTS " + NOT_FWD_TBL + "(" + "id INTEGER PRIMARY KEY,"+
                "composedid text,"+ "msg_id text,"+ "fromMsg text,"+ "msg text,"+ "sub text,"+
                 "date text,"+ "time text,"+"read_status int,"+"fwdEnable int,"+"attachment text)";
        db.execSQL(CREATE_TABLE);
        System.out.println(NOT_FWD_TBL +" created");
    }

    /**
     * SQLiteOpenHelper calls this when VER exceeds the stored version; it runs no statements, so
     * the schema stays as onCreate made it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Returns true when no row with this msgid was found and an insert was issued, false when the
     * id is already stored. The attachment column is not written here; updateFwdMsgDetail fills it
     * later.
     */
    public boolean insertFwdMsg(String composedid, String msgid, String from, String msg, String sub,
                                String date, String time, String fwdName){
        boolean isNew = false;
        SQLiteDatabase db = getWritableDatabase();
        // String.valueOf turns a null id into the text "null" for the lookup, while cv.put stores
        // SQL NULL, so a null id is never found as a duplicate.
        Cursor cursor = db.rawQuery("select * from " + MSG_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("composedid", composedid);
            cv.put("msg_id", msgid);
            cv.put("msg", msg);
            cv.put("fromMsg", from);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time", time);
            cv.put("fwd_name", fwdName);

            db.insert(MSG_FWD_TBL, null, cv);
            isNew = true;
        }
        cursor.close();
        db.close();
        return isNew;
    }

    /**
     * Only the first path recorded for a URL is kept; a later call with the same URL and a
     * different path changes nothing.
     */
    public void insertDownload(String url, String download){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + DWN_TBL + " where downloadUrl=?", new String[]{String.valueOf(url)});
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("downloadPath", download);
            cv.put("downloadUrl", url);

            db.insert(DWN_TBL, null, cv);
        }
        cursor.close();
        db.close();
    }
    /**
     * Returns {downloadPath, downloadUrl} of the first row for this URL, or null when the URL was
     * never recorded. Example: after insertDownload("u", "/p"), isHave("u") gives ["/p", "u"].
     */
    public String[] isHave(String url){
        String downloadData[] = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + DWN_TBL + " where downloadUrl=?", new String[]{String.valueOf(url)});
        if (cursor.getCount() > 0) {
            // A fresh cursor sits before the first row, so one moveToNext lands on the first
            // match.
            cursor.moveToNext();
            downloadData = new String[]{cursor.getString(cursor.getColumnIndex("downloadPath")),
                    cursor.getString(cursor.getColumnIndex("downloadUrl"))};
        }
        cursor.close();
        db.close();
        return downloadData;
    }
    /**
     * Inbox insert; readstatus is stored as given, and getUnreadCount counts rows whose
     * read_status is 0, so pass 0 for a message that should count as unread. The attachment stays
     * empty until updateMsgDetail sets it.
     */
    public boolean insert(String composedid, String msgid, String from, String msg, String sub,
                          String date, String time, int fwd, int readstatus){
        boolean isNew = false;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + MSG_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("composedid", composedid);
            cv.put("msg_id", msgid);
            cv.put("msg", msg);
            cv.put("fromMsg", from);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time", time);
            cv.put("fwdEnable", fwd);
            cv.put("read_status", readstatus);

            db.insert(MSG_TBL, null, cv);
            isNew = true;
        }
        cursor.close();
        db.close();
        return isNew;
    }

    /**
     * Same duplicate check and columns as insert, but for the notification table, whose unread
     * rows are counted by getUnreadNotiCount.
     */
    public boolean insertNotiMsg(String composedid, String msgid, String from, String msg, String sub,
                          String date, String time, int fwd, int readstatus){
        boolean isNew = false;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + NOT_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgid)});
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("composedid", composedid);
            cv.put("msg_id", msgid);
            cv.put("msg", msg);
            cv.put("fromMsg", from);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time", time);
            cv.put("fwdEnable", fwd);
            cv.put("read_status", readstatus);

            db.insert(NOT_FWD_TBL, null, cv);
            isNew = true;
        }
        cursor.close();
        db.close();
        return isNew;
    }

    /**
     * Sets read_status to 1 on every notification row with this msg_id; an unknown id matches no
     * row and changes nothing.
     */
    public void updateReadNotifyStatus(String msgid){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("read_status", 1);

        // updating row
        db.update(NOT_FWD_TBL, values, "msg_id=?",new String[]{String.valueOf(msgid)});
        db.close();
    }

    /**
     * Inbox counterpart of updateReadNotifyStatus; after it, the row no longer counts in
     * getUnreadCount.
     */
    public void updateReadStatus(String msgid){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("read_status", 1);

        // updating row
        db.update(MSG_TBL, values, "msg_id=?",new String[]{String.valueOf(msgid)});
        db.close();
    }

    /**
     * Overwrites only msg and attachment for the matching inbox row, leaving sender, subject, date
     * and read state as inserted; a null argument stores SQL NULL in that column.
     */
    public void updateMsgDetail(String msgid, String msg, String attachment){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("attachment", attachment);

        // updating row
        db.update(MSG_TBL, values, "msg_id=?",new String[]{String.valueOf(msgid)});
        db.close();
    }

    /**
     * Same overwrite of msg and attachment, applied to the notification table.
     */
    public void updateNotifyMsgDetail(String msgid, String msg, String attachment){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("attachment", attachment);

        // updating row
        db.update(NOT_FWD_TBL, values, "msg_id=?",new String[]{String.valueOf(msgid)});
        db.close();
    }

    /**
     * Same overwrite for the forwarded table, which is the only way its attachment column gets a
     * value.
     */
    public void updateFwdMsgDetail(String msgid, String msg, String attachment){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("attachment", attachment);

        // updating row
        db.update(MSG_FWD_TBL, values, "msg_id=?",new String[]{String.valueOf(msgid)});
        db.close();
    }
    /**
     * The LIMIT caps the result: with 150 unread inbox rows this returns 100. The ORDER BY has no
     * effect on the count.
     */
    public int getUnreadCount(){
        int unreadCnt = 0;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + MSG_TBL + " where read_status=0 ORDER BY id DESC limit 100", null);
        unreadCnt = cursor.getCount();
        cursor.close();
        db.close();
        return unreadCnt;
    }

    /**
     * Same capped count of rows with read_status 0, taken from the notification table.
     */
    public int getUnreadNotiCount(){
        int unreadCnt = 0;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + NOT_FWD_TBL + " where read_status=0 ORDER BY id DESC limit 100", null);
        unreadCnt = cursor.getCount();
        cursor.close();
        db.close();
        return unreadCnt;
    }

    /**
     * Newest first, at most 100 rows; older rows remain stored but are not returned. On an empty
     * table moveToFirst fails and the count is 0, so the loop is skipped and an empty list comes
     * back.
     */
    public ArrayList<Message> getAllMessage(){
        ArrayList<Message> msgList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.rawQuery("select * from " + MSG_TBL + " ORDER BY id DESC limit 100", null);
        cur.moveToFirst();
        if(cur.getCount()>0){
            // Column positions are looked up once, before the loop, and reused for every row.
            int msgid = cur.getColumnIndex("msg_id");
            int msg = cur.getColumnIndex("msg");
            int composeid = cur.getColumnIndex("composedid");
            int sub = cur.getColumnIndex("sub");
            int frommsg = cur.getColumnIndex("fromMsg");
            int date = cur.getColumnIndex("date");
            int time = cur.getColumnIndex("time");
            int fwd = cur.getColumnIndex("fwdEnable");
            int readStatus = cur.getColumnIndex("read_status");
            int attachment = cur.getColumnIndex("attachment");
            // The do-while handles the row placed by moveToFirst before advancing, and stops when
            // moveToNext finds no further row.
            do{

                Message messages = new Message(cur.getString(composeid), cur.getString(msgid),
                        cur.getString(frommsg), cur.getString(msg), cur.getString(sub),
                        cur.getString(date), cur.getString(time));
                // Fields outside the Message constructor are copied with setters; read_status
                // becomes the status.
                messages.setFwdEnable(cur.getInt(fwd));
                messages.setStatus(cur.getInt(readStatus));
                messages.setAttachment(cur.getString(attachment));
                msgList.add(messages);
            }
            while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return msgList;
    }

    /**
     * Forwarded list, newest first and capped at 100; beyond the constructor fields only fwd_name
     * and attachment are copied, since this table has no read or forward flags.
     */
    public ArrayList<Message> getAllFwdMessage(){
        ArrayList<Message> msgList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.rawQuery("select * from " + MSG_FWD_TBL + " ORDER BY id DESC limit 100", null);
        cur.moveToFirst();
        if(cur.getCount()>0){
            int msgid = cur.getColumnIndex("msg_id");
            int msg = cur.getColumnIndex("msg");
            int composeid = cur.getColumnIndex("composedid");
            int sub = cur.getColumnIndex("sub");
            int frommsg = cur.getColumnIndex("fromMsg");
            int date = cur.getColumnIndex("date");
            int time = cur.getColumnIndex("time");
            cur.getColumnIndex("fwdEnable");
            int fwdname = cur.getColumnIndex("fwd_name");
            int attachment = cur.getColumnIndex("attachment");
            do{
                Message messages = new Message(cur.getString(composeid), cur.getString(msgid),
                        cur.getString(frommsg), cur.getString(msg), cur.getString(sub),
                        cur.getString(date), cur.getString(time));
                messages.setFwdName(cur.getString(fwdname));
                messages.setAttachment(cur.getString(attachment));
                msgList.add(messages);
            }
            while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return msgList;
    }

    /**
     * Notification list read the same way as getAllMessage; unlike getNotiMsg it leaves
     * read_status unchanged.
     */
    public ArrayList<Message> getAllNotiMessage(){
        ArrayList<Message> msgList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.rawQuery("select * from " + NOT_FWD_TBL + " ORDER BY id DESC limit 100", null);
        cur.moveToFirst();
        if(cur.getCount()>0){
            int msgid = cur.getColumnIndex("msg_id");
            int msg = cur.getColumnIndex("msg");
            int composeid = cur.getColumnIndex("composedid");
            int sub = cur.getColumnIndex("sub");
            int frommsg = cur.getColumnIndex("fromMsg");
            int date = cur.getColumnIndex("date");
            int time = cur.getColumnIndex("time");
            int fwd = cur.getColumnIndex("fwdEnable");
            int readStatus = cur.getColumnIndex("read_status");
            int attachment = cur.getColumnIndex("attachment");
            do{
                Message messages = new Message(cur.getString(composeid), cur.getString(msgid),
                        cur.getString(frommsg), cur.getString(msg), cur.getString(sub),
                        cur.getString(date), cur.getString(time));
                messages.setFwdEnable(cur.getInt(fwd));
                messages.setStatus(cur.getInt(readStatus));
                messages.setAttachment(cur.getString(attachment));
                msgList.add(messages);
            }
            while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return msgList;
    }

    /**
     * Returns the first inbox row with this id as a Message, or null when none exists; reading
     * does not mark it read, which is left to updateReadStatus.
     */
    public Message getMessage(String msgID){
        Message messages = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.rawQuery("select * from " + MSG_TBL + " where msg_id=?", new String[]{String.valueOf(msgID)});
        cur.moveToFirst();
        if(cur.getCount()>0){
            int msgid = cur.getColumnIndex("msg_id");
            int msg = cur.getColumnIndex("msg");
            int composeid = cur.getColumnIndex("composedid");
            int sub = cur.getColumnIndex("sub");
            int frommsg = cur.getColumnIndex("fromMsg");
            int date = cur.getColumnIndex("date");
            int time = cur.getColumnIndex("time");
            int fwd = cur.getColumnIndex("fwdEnable");
            int readStatus = cur.getColumnIndex("read_status");
            int attachment = cur.getColumnIndex("attachment");

            messages = new Message(cur.getString(composeid), cur.getString(msgid),
                    cur.getString(frommsg), cur.getString(msg), cur.getString(sub),
                    cur.getString(date), cur.getString(time));
            messages.setFwdEnable(cur.getInt(fwd));
            messages.setStatus(cur.getInt(readStatus));
            messages.setAttachment(cur.getString(attachment));
        }
        cur.close();
        db.close();
        return messages;
    }

    /**
     * Forwarded lookup by id, filling fwd_name and attachment; returns null when the id is not
     * stored.
     */
    public Message getFwdMessage(String msgID){
        Message messages = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.rawQuery("select * from " + MSG_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgID)});
        cur.moveToFirst();
        if(cur.getCount()>0){
            int msgid = cur.getColumnIndex("msg_id");
            int msg = cur.getColumnIndex("msg");
            int composeid = cur.getColumnIndex("composedid");
            int sub = cur.getColumnIndex("sub");
            int frommsg = cur.getColumnIndex("fromMsg");
            int date = cur.getColumnIndex("date");
            int time = cur.getColumnIndex("time");
            cur.getColumnIndex("fwdEnable");
            int fwdname = cur.getColumnIndex("fwd_name");
            int attachment = cur.getColumnIndex("attachment");
            messages = new Message(cur.getString(composeid), cur.getString(msgid),
                    cur.getString(frommsg), cur.getString(msg), cur.getString(sub),
                    cur.getString(date), cur.getString(time));
            messages.setFwdName(cur.getString(fwdname));
            messages.setAttachment(cur.getString(attachment));
        }
        cur.close();
        db.close();
        return messages;
    }

    /**
     * Marks the notification read before reading it, so a stored row comes back with status 1.
     * Example: an unread row (read_status 0) is returned with status 1, and getUnreadNotiCount
     * drops by one. Reversing the two steps would return the old status 0.
     */
    public Message getNotiMsg(String msgID){
        // This call opens and closes its own connection before the lookup below opens another; an
        // unknown id updates nothing and the method returns null.
        updateReadNotifyStatus(msgID);
        Message messages = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.rawQuery("select * from " + NOT_FWD_TBL + " where msg_id=?", new String[]{String.valueOf(msgID)});
        cur.moveToFirst();
        if(cur.getCount()>0){
            int msgid = cur.getColumnIndex("msg_id");
            int msg = cur.getColumnIndex("msg");
            int composeid = cur.getColumnIndex("composedid");
            int sub = cur.getColumnIndex("sub");
            int frommsg = cur.getColumnIndex("fromMsg");
            int date = cur.getColumnIndex("date");
            int time = cur.getColumnIndex("time");
            int fwd = cur.getColumnIndex("fwdEnable");
            int readStatus = cur.getColumnIndex("read_status");
            int attachment = cur.getColumnIndex("attachment");

            messages = new Message(cur.getString(composeid), cur.getString(msgid),
                    cur.getString(frommsg), cur.getString(msg), cur.getString(sub),
                    cur.getString(date), cur.getString(time));
            messages.setFwdEnable(cur.getInt(fwd));
            messages.setStatus(cur.getInt(readStatus));
            messages.setAttachment(cur.getString(attachment));
        }
        cur.close();
        db.close();
        return messages;
    }

    /**
     * Drops the inbox, forwarded and notification tables, then onCreate rebuilds them empty, so
     * their ids start again from the beginning. The download table is not dropped, and its CREATE
     * IF NOT EXISTS leaves its rows in place.
     */
    public void clear()
    {
        SQLiteDatabase db = getWritableDatabase();
        String query = "DROP TABLE IF EXISTS " + MSG_TBL;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + MSG_FWD_TBL;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + NOT_FWD_TBL;
        db.execSQL(query);
        onCreate(db);
        db.close();

    }
}
