/*
 * Keeps an app's messages in a local SQLite file named "ro_db", spread over four tables: inbox
 * messages, forwarded messages, notification messages, and a download index that maps a URL to a
 * saved path. Callers get one shared instance from getDatabase. The insert methods add a row only
 * when no row with the same msg_id (or URL) exists, the update methods are keyed by msg_id, and
 * the readers turn rows into Message objects, largest id first and at most 100 of them. Each
 * method opens the writable database, does its work and closes it again, so no connection is held
 * between calls. clear drops and rebuilds the three message tables and leaves downloads in place.
 */
package app.vgs.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.vgs.com.Message;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper; on a device whose file already exists, raising it
     * makes the helper call onUpgrade rather than onCreate.
     */
    private static final int VER=1;
    private static final String MSG_TBL="msg_tbl";
    private static final String MSG_FWD_TBL="msg_fwd_tbl";
    private static final String DWN_TBL="download_tbl";
    /**
     * Holds notification messages and has exactly the same columns as MSG_TBL, so the inbox and
     * notification methods mirror each other column for column.
     */
    private static final String NOT_FWD_TBL="notify_fwd_tbl";
    /**
     * Shared instance, built on the first getDatabase call and reused after that.
     */
    private static Database database;

    private Database(Context context) {
        super(context, "ro_db", null, VER);
    }
    /**
     * The context from the first call is the one kept; contexts passed on later calls are not
     * used.
     */
    public static Database getDatabase(Context context){
        if(database==null)
            database=new Database(context);
        return database;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {

        // onCreate runs when the helper first opens a file with no schema, and clear also calls
        // it; IF NOT EXISTS lets that second call skip tables that were not dropped. id is INTEGER
        // PRIMARY KEY, so SQLite fills it when an insert leaves it out, and a later insert always
        // gets a larger id than any row present, which is what the ORDER BY id DESC readers rely
        // on for newest first. date and time are plain text.
        String sql = "Create table IF NOT EXISTS "+MSG_TBL+"(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        db.execSQL(sql);
        System.out.println(MSG_TBL+" created");

        // The forwarded table has no read_status or fwdEnable columns but adds fwd_name, so its
        // readers and writers use a different column set.
        sql = "Create table IF NOT EXISTS "+MSG_FWD_TBL+"(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,fwd_name text,date text,time text,attachment text)";
        db.execSQL(sql);
        System.out.println(MSG_FWD_TBL+" created");

        sql = "Create table IF NOT EXISTS "+DWN_TBL+"(id INTEGER PRIMARY KEY,downloadPath text,downloadUrl text)";
        db.execSQL(sql);
        System.out.println(DWN_TBL+" created");

        sql = "Create table IF NOT EXISTS "+NOT_FWD_TBL+"(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        db.execSQL(sql);
        System.out.println(NOT_FWD_TBL+" created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * Returns true when no forwarded row had this msg_id and a new row was written; returns false
     * and writes nothing when one already did. attachment is not set here and stays null until
     * updateFwdMsgDetail fills it.
     */
    public boolean insertFwdMsg(String composedid,String msgid,String fromMsg,String msg,String sub,String date,String time,String fwd_name){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        boolean status=false;
        // ids are bound as text; String.valueOf keeps a null id from failing the bind
        Cursor c=sqLiteDatabase.rawQuery("select * from "+MSG_FWD_TBL+" where msg_id=?",new String[]{String.valueOf(msgid)});
        // Only the number of matches matters here. The schema puts no unique constraint on msg_id,
        // so this lookup is the only thing that keeps duplicates out.
        if(c.getCount()==0) {
            ContentValues cv = new ContentValues();
            cv.put("composedid",composedid);
            cv.put("msg_id", msgid);
            cv.put("msg", msg);
            cv.put("fromMsg", fromMsg);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time", time);
            cv.put("fwd_name", fwd_name);
            sqLiteDatabase.insert(MSG_FWD_TBL, null, cv);
            status=true;
        }
        c.close();
        // Closing is fine because the next getWritableDatabase call on the helper opens the
        // database again.
        sqLiteDatabase.close();
        return status;
    }

    /**
     * Records where the content of a URL was saved. If the URL is already listed, the stored path
     * is kept and the new download path is discarded.
     */
    public void insertDownload(String url,String download){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        Cursor c=sqLiteDatabase.rawQuery("select * from "+DWN_TBL+" where downloadUrl=?",new String[]{String.valueOf(url)});
        if(c.getCount()==0) {
            ContentValues cv = new ContentValues();
            cv.put("downloadPath", download);
            cv.put("downloadUrl", url);
            sqLiteDatabase.insert(DWN_TBL, null, cv);
        }
        c.close();
        sqLiteDatabase.close();
    }
    /**
     * Returns {downloadPath, downloadUrl} for the first row whose URL matches, or null when the
     * URL was never recorded, so callers must check for null before indexing.
     */
    public String[] isHave(String url){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        String[] downloadData=null;
        Cursor c=sqLiteDatabase.rawQuery("select * from "+DWN_TBL+" where downloadUrl=?",new String[]{String.valueOf(url)});
        if(c.getCount()>0) {
            // A fresh cursor sits before the first row, so one moveToNext lands on the first
            // match.
            c.moveToNext();
            downloadData=new String[]{c.getString(c.getColumnIndex("downloadPath")),c.getString(c.getColumnIndex("downloadUrl"))};
        }
        c.close();
        sqLiteDatabase.close();
        return downloadData;
    }

    /**
     * Adds an inbox row keyed by msg_id. fwdStatus is stored in fwdEnable, and read_status should
     * be 0 for unread, since the unread count filters on 0 and updateReadStatus writes 1. Example:
     * calling insert with msg_id "42" twice returns true the first time and false the second, and
     * the first row's values are kept.
     */
    public boolean insert(String composedid,String msgid,String fromMsg,String msg,String sub,String date,String time,int fwdStatus,int read_status){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        boolean status=false;
        Cursor c=sqLiteDatabase.rawQuery("select * from "+MSG_TBL+" where msg_id=?",new String[]{String.valueOf(msgid)});
        if(c.getCount()==0) {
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
            sqLiteDatabase.insert(MSG_TBL, null, cv);
            status=true;
        }
        c.close();
        sqLiteDatabase.close();
        return status;
    }

    /**
     * Works the same way as insert but targets the notification table, with the same duplicate
     * check on msg_id.
     */
    public boolean insertNotiMsg(String composedid, String msgid, String fromMsg, String msg, String sub, String date, String time, int fwdStatus, int read_status){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        boolean status=false;
        Cursor c=sqLiteDatabase.rawQuery("select * from "+NOT_FWD_TBL+" where msg_id=?",new String[]{String.valueOf(msgid)});
        if(c.getCount()==0) {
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
            sqLiteDatabase.insert(NOT_FWD_TBL, null, cv);
            status=true;
        }
        c.close();
        sqLiteDatabase.close();
        return status;
    }
    /**
     * Sets read_status to 1 on every notification row with this msg_id; if no row matches, nothing
     * changes and no error is raised.
     */
    public void updateReadNotifyStatus(String id){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        ContentValues contentValues =new ContentValues();
        contentValues.put("read_status",1);
        sqLiteDatabase.update(NOT_FWD_TBL,contentValues,"msg_id=?",new String[]{String.valueOf(id)});
        sqLiteDatabase.close();
    }
    /**
     * Inbox version of updateReadNotifyStatus; the row then no longer counts in getUnreadCount.
     */
    public void updateReadStatus(String id){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        ContentValues contentValues =new ContentValues();
        contentValues.put("read_status",1);
        sqLiteDatabase.update(MSG_TBL,contentValues,"msg_id=?",new String[]{String.valueOf(id)});
        sqLiteDatabase.close();
    }
    /**
     * Inbox rows get their attachment only through this method, and it overwrites msg as well.
     * Passing null for either argument stores SQL NULL in that column.
     */
    public void updateMsgDetail(String id,String msg,String attachment){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        ContentValues contentValues =new ContentValues();
        contentValues.put("msg",msg);
        contentValues.put("attachment",attachment);
        sqLiteDatabase.update(MSG_TBL,contentValues,"msg_id=?",new String[]{String.valueOf(id)});
        sqLiteDatabase.close();
    }

    public void updateNotifyMsgDetail(String id,String msg,String attachment){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        ContentValues contentValues =new ContentValues();
        contentValues.put("msg",msg);
        contentValues.put("attachment",attachment);
        sqLiteDatabase.update(NOT_FWD_TBL,contentValues,"msg_id=?",new String[]{String.valueOf(id)});
        sqLiteDatabase.close();
    }
    /**
     * Same as updateMsgDetail but for the forwarded table, which is the only place its attachment
     * column is written.
     */
    public void updateFwdMsgDetail(String id,String msg,String attachment){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        ContentValues contentValues =new ContentValues();
        contentValues.put("msg",msg);
        contentValues.put("attachment",attachment);
        sqLiteDatabase.update(MSG_FWD_TBL,contentValues,"msg_id=?",new String[]{String.valueOf(id)});
        sqLiteDatabase.close();
    }
    /**
     * Counts by walking the cursor, and the limit caps the result: with 150 unread inbox rows this
     * returns 100.
     */
    public int getUnreadCount(){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        Cursor cursor=sqLiteDatabase.rawQuery("select * from "+MSG_TBL+" where read_status=0 ORDER BY id DESC limit 100",null);
        int count=cursor.getCount();
        cursor.close();
        sqLiteDatabase.close();
        return count;
    }
    /**
     * Notification counterpart of getUnreadCount, with the same cap of 100.
     */
    public int getUnreadNotiCount(){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        Cursor cursor=sqLiteDatabase.rawQuery("select * from "+NOT_FWD_TBL+" where read_status=0 ORDER BY id DESC limit 100",null);
        int count=cursor.getCount();
        cursor.close();
        sqLiteDatabase.close();
        return count;
    }
    /**
     * Returns up to the 100 inbox rows with the largest ids, newest first, as Message objects
     * carrying fwdEnable, read status and attachment; an empty table gives an empty list, never
     * null.
     */
    public ArrayList<Message> getAllMessage(){
        ArrayList<Message> list=new ArrayList<>();
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        Cursor cursor=sqLiteDatabase.rawQuery("select * from "+MSG_TBL+" ORDER BY id DESC limit 100",null);
        // moveToFirst comes before the count check so that the do-while reads the first row before
        // it advances; with zero rows the loop is skipped.
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            // Column positions are looked up once, outside the loop, and then reused for every
            // row.
            int idCol=cursor.getColumnIndex("msg_id");
            int msgCol=cursor.getColumnIndex("msg");
            int composedidCol=cursor.getColumnIndex("composedid");
            int subCol=cursor.getColumnIndex("sub");
            int fromMsgCol=cursor.getColumnIndex("fromMsg");
            int dateCol=cursor.getColumnIndex("date");
            int timeCol=cursor.getColumnIndex("time");
            int fwdEnableCol=cursor.getColumnIndex("fwdEnable");
            int statusCol=cursor.getColumnIndex("read_status");
            int attachmentCol=cursor.getColumnIndex("attachment");

            do{
                // Constructor argument order is composedid, msg_id, fromMsg, msg, sub, date, time,
                // which differs from the column order in the table.
                Message message =new Message(cursor.getString(composedidCol),cursor.getString(idCol),cursor.getString(fromMsgCol),cursor.getString(msgCol),cursor.getString(subCol),cursor.getString(dateCol),cursor.getString(timeCol));
                message.setFwdEnable(cursor.getInt(fwdEnableCol));
                message.setStatus(cursor.getInt(statusCol));
                message.setAttachment(cursor.getString(attachmentCol));
                list.add(message);
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return list;
    }

    /**
     * Reads the forwarded table the same way, but sets the forward name in place of fwdEnable and
     * read status, which that table lacks.
     */
    public ArrayList<Message> getAllFwdMessage(){
        ArrayList<Message> list=new ArrayList<>();
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        Cursor cursor=sqLiteDatabase.rawQuery("select * from "+MSG_FWD_TBL+" ORDER BY id DESC limit 100",null);
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int idCol=cursor.getColumnIndex("msg_id");
            int msgCol=cursor.getColumnIndex("msg");
            int composedidCol=cursor.getColumnIndex("composedid");
            int subCol=cursor.getColumnIndex("sub");
            int fromMsgCol=cursor.getColumnIndex("fromMsg");
            int dateCol=cursor.getColumnIndex("date");
            int timeCol=cursor.getColumnIndex("time");
            // Despite its name, statusCol holds the index of the fwd_name column.
            int statusCol=cursor.getColumnIndex("fwd_name");
            int attachmentCol=cursor.getColumnIndex("attachment");

            do{
                Message message =new Message(cursor.getString(composedidCol),cursor.getString(idCol),cursor.getString(fromMsgCol),cursor.getString(msgCol),cursor.getString(subCol),cursor.getString(dateCol),cursor.getString(timeCol));
                message.setFwdName(cursor.getString(statusCol));
                message.setAttachment(cursor.getString(attachmentCol));
                list.add(message);
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return list;
    }

    /**
     * Notification counterpart of getAllMessage, reading the same columns from NOT_FWD_TBL.
     */
    public ArrayList<Message> getAllNotiMessage(){
        ArrayList<Message> list=new ArrayList<>();
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        Cursor cursor=sqLiteDatabase.rawQuery("select * from "+NOT_FWD_TBL+" ORDER BY id DESC limit 100",null);
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int idCol=cursor.getColumnIndex("msg_id");
            int msgCol=cursor.getColumnIndex("msg");
            int composedidCol=cursor.getColumnIndex("composedid");
            int subCol=cursor.getColumnIndex("sub");
            int fromMsgCol=cursor.getColumnIndex("fromMsg");
            int dateCol=cursor.getColumnIndex("date");
            int timeCol=cursor.getColumnIndex("time");
            int fwdEnableCol=cursor.getColumnIndex("fwdEnable");
            int statusCol=cursor.getColumnIndex("read_status");
            int attachmentCol=cursor.getColumnIndex("attachment");

            do{
                Message message =new Message(cursor.getString(composedidCol),cursor.getString(idCol),cursor.getString(fromMsgCol),cursor.getString(msgCol),cursor.getString(subCol),cursor.getString(dateCol),cursor.getString(timeCol));
                message.setFwdEnable(cursor.getInt(fwdEnableCol));
                message.setStatus(cursor.getInt(statusCol));
                message.setAttachment(cursor.getString(attachmentCol));
                list.add(message);
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return list;
    }
    /**
     * Returns the inbox message with this msg_id, or null when there is none; if several rows
     * share the id, the first one the cursor returns is used.
     */
    public Message getMessage(String id){
        Message message = null;
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        Cursor cursor=sqLiteDatabase.rawQuery("select * from "+MSG_TBL+" where msg_id=?",new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int idCol=cursor.getColumnIndex("msg_id");
            int msgCol=cursor.getColumnIndex("msg");
            int composedidCol=cursor.getColumnIndex("composedid");
            int subCol=cursor.getColumnIndex("sub");
            int fromMsgCol=cursor.getColumnIndex("fromMsg");
            int dateCol=cursor.getColumnIndex("date");
            int timeCol=cursor.getColumnIndex("time");
            int fwdEnableCol=cursor.getColumnIndex("fwdEnable");
            int statusCol=cursor.getColumnIndex("read_status");
            int attachmentCol=cursor.getColumnIndex("attachment");

                 message =new Message(cursor.getString(composedidCol),cursor.getString(idCol),cursor.getString(fromMsgCol),cursor.getString(msgCol),cursor.getString(subCol),cursor.getString(dateCol),cursor.getString(timeCol));
                message.setFwdEnable(cursor.getInt(fwdEnableCol));
                message.setStatus(cursor.getInt(statusCol));
                message.setAttachment(cursor.getString(attachmentCol));
        }
        cursor.close();
        sqLiteDatabase.close();
        return message;
    }

    /**
     * Looks up a forwarded message by msg_id and returns null when none matches; the Message gets
     * its fwd_name and attachment but no read status.
     */
    public Message getFwdMessage(String id){
        Message message = null;
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        Cursor cursor=sqLiteDatabase.rawQuery("select * from "+MSG_FWD_TBL+" where msg_id=?",new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int idCol=cursor.getColumnIndex("msg_id");
            int msgCol=cursor.getColumnIndex("msg");
            int composedidCol=cursor.getColumnIndex("composedid");
            int subCol=cursor.getColumnIndex("sub");
            int fromMsgCol=cursor.getColumnIndex("fromMsg");
            int dateCol=cursor.getColumnIndex("date");
            int timeCol=cursor.getColumnIndex("time");
            int statusCol=cursor.getColumnIndex("fwd_name");
            int attachmentCol=cursor.getColumnIndex("attachment");

            message =new Message(cursor.getString(composedidCol),cursor.getString(idCol),cursor.getString(fromMsgCol),cursor.getString(msgCol),cursor.getString(subCol),cursor.getString(dateCol),cursor.getString(timeCol));
            message.setFwdName(cursor.getString(statusCol));
            message.setAttachment(cursor.getString(attachmentCol));
        }
        cursor.close();
        sqLiteDatabase.close();
        return message;
    }
    public Message getNotiMsg(String id){
        // The row is marked read before it is fetched, so a message found here always comes back
        // with status 1. updateReadNotifyStatus opens and closes its own connection before this
        // method opens one.
        updateReadNotifyStatus(id);
        Message message = null;
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        Cursor cursor=sqLiteDatabase.rawQuery("select * from "+NOT_FWD_TBL+" where msg_id=?",new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int idCol=cursor.getColumnIndex("msg_id");
            int msgCol=cursor.getColumnIndex("msg");
            int composedidCol=cursor.getColumnIndex("composedid");
            int subCol=cursor.getColumnIndex("sub");
            int fromMsgCol=cursor.getColumnIndex("fromMsg");
            int dateCol=cursor.getColumnIndex("date");
            int timeCol=cursor.getColumnIndex("time");
            int fwdEnableCol=cursor.getColumnIndex("fwdEnable");
            int statusCol=cursor.getColumnIndex("read_status");
            int attachmentCol=cursor.getColumnIndex("attachment");

            message =new Message(cursor.getString(composedidCol),cursor.getString(idCol),cursor.getString(fromMsgCol),cursor.getString(msgCol),cursor.getString(subCol),cursor.getString(dateCol),cursor.getString(timeCol));
            message.setFwdEnable(cursor.getInt(fwdEnableCol));
            message.setStatus(cursor.getInt(statusCol));
            message.setAttachment(cursor.getString(attachmentCol));
        }
        cursor.close();
        sqLiteDatabase.close();
        return message;
    }
    /**
     * Empties the inbox, forwarded and notification tables by dropping and recreating them, which
     * also restarts their ids.
     */
    public void clear(){
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        String sql="DROP TABLE IF EXISTS "+MSG_TBL;
        sqLiteDatabase.execSQL(sql);
        sql="DROP TABLE IF EXISTS "+MSG_FWD_TBL;
        sqLiteDatabase.execSQL(sql);
        sql="DROP TABLE IF EXISTS "+NOT_FWD_TBL;
        sqLiteDatabase.execSQL(sql);
        // Rebuilds the three dropped tables. The download table still exists, so its CREATE IF NOT
        // EXISTS does nothing and its rows survive.
        onCreate(sqLiteDatabase);
        sqLiteDatabase.close();
    }
}
