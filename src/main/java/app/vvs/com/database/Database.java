/*
 * Stores messages, forwarded messages, notification messages and download records in one local
 * SQLite database named ro_db, through a single shared helper obtained with getDatabase. onCreate
 * builds four tables. The insert methods first query by msg_id (or by URL for downloads) and add a
 * row only when none matches, so each key is stored once per table. Update methods change rows
 * matched by msg_id, and the list getters rebuild Message objects from cursor rows, returning at
 * most the 100 highest ids. Each query, insert and update method opens the writable database
 * itself and closes it before returning, so no connection is held between calls.
 */
package app.vvs.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.vvs.com.Message;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper
{
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade for a
     * database created under an older version.
     */
    private static final int VER=1;

    /**
     * Main message table; its rows carry read_status and fwdEnable, and getUnreadCount counts rows
     * whose read_status is 0.
     */
    private  static final String MSG_TBL="msg_tbl";
    /**
     * Forwarded messages: the same text columns as MSG_TBL plus fwd_name, but no read_status or
     * fwdEnable columns.
     */
    private  static final String MSG_FWD_TBL="msg_fwd_tbl";
    /**
     * Notification messages, with a schema identical to MSG_TBL but kept in a separate table with
     * its own read and unread handling.
     */
    private  static final String NOT_FWD_TBL="notify_fwd_tbl";
    /**
     * Maps a download URL to the local path where it was saved.
     */
    private  static final String DWN_TBL="download_tbl";
    /**
     * Single shared instance, created on the first getDatabase call.
     */
    private static Database database;
	/**
	 * Private so that instances come only from getDatabase; the file name ro_db and VER fix which
	 * database file and schema version the helper opens.
	 */
	private Database(Context ctx)
	{
		super(ctx,"ro_db",null,VER);
	}
	
	/**
	 * Lazily creates the shared helper; the Context passed on later calls is ignored because the
	 * first instance is returned as is.
	 */
	public static Database getDatabase(Context ctx)
	{
		if (database == null)
		{
			database = new Database(ctx);
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so SQLite assigns it when inserts omit it, giving each new
        // row a larger id than the current maximum; the getters sort on it to list the latest rows
        // first.
        String query = "Create table IF NOT EXISTS " + MSG_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        db.execSQL(query);
        System.out.println(MSG_TBL+" created");

        query = "Create table IF NOT EXISTS " + MSG_FWD_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,fwd_name text,date text,time text,attachment text)";
        db.execSQL(query);
        System.out.println(MSG_FWD_TBL+" created");

        query = "Create table IF NOT EXISTS " + DWN_TBL + "(id INTEGER PRIMARY KEY,downloadPath text,downloadUrl text)";
        db.execSQL(query);
        System.out.println(DWN_TBL+" created");

        query = "Create table IF NOT EXISTS " + NOT_FWD_TBL + "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,date text,time text,read_status int,fwdEnable int,attachment text)";
        db.execSQL(query);
        System.out.println(NOT_FWD_TBL+" created");
	}

	/**
	 * Empty, so a change to VER leaves existing tables and their rows untouched.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		
	}


    /**
     * Adds a forwarded message unless a row with the same msg_id already exists; returns true when
     * it attempted the insert and false for a duplicate. attachment is not set here, so it stays
     * NULL until updateFwdMsgDetail writes it.
     */
    public boolean insertFwdMsg(String composedid,String msgid,String fromMsg,String msg,String sub,String date,String time,String name)
    {
        boolean flag=false;
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+MSG_FWD_TBL+" where msg_id=?",new String[]{String.valueOf(msgid)});
        // A zero count means no row has this msg_id yet; with one or more matches nothing is
        // written and flag stays false.
        if(cursor.getCount()==0)
        {
            ContentValues cv=new ContentValues();
            cv.put("composedid",composedid);
            cv.put("msg_id", msgid);
            cv.put("msg",msg);
            cv.put("fromMsg" ,fromMsg);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time",time);
            cv.put("fwd_name", name);

            db.insert(MSG_FWD_TBL, null, cv);
            flag = true;
        }
        cursor.close();
        db.close();
        return flag;
    }

    /**
     * Records where a URL was downloaded, once per URL: if the URL already has a row, the existing
     * path is kept and the new path is dropped.
     */
    public void insertDownload(String url,String path)
    {
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+DWN_TBL+" where downloadUrl=?",new String[]{String.valueOf(url)});
        if(cursor.getCount()==0)
        {
            ContentValues cv=new ContentValues();
            cv.put("downloadPath",path);
            cv.put("downloadUrl",url);
            db.insert(DWN_TBL, null, cv);
        }
        cursor.close();
        db.close();
    }

    /**
     * Looks up a download by URL and returns a two-element array of path then URL from the first
     * matching row, or null when the URL was never recorded. For example, after insertDownload(u,
     * p), isHave(u) returns {p, u}.
     */
    public String[] isHave(String url)
    {
        String[] path=null;
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+DWN_TBL+" where downloadUrl=?",new String[]{String.valueOf(url)});
        if(cursor.getCount()>0)
        {
            // The cursor starts before the first row, so this moves onto the first match before
            // reading columns.
            cursor.moveToNext();
            path=new String[]{cursor.getString(cursor.getColumnIndex("downloadPath")),
            cursor.getString(cursor.getColumnIndex("downloadUrl"))};
        }
        cursor.close();
        db.close();
        return path;
    }

	/**
	 * Adds a message to MSG_TBL unless its msg_id is already stored, returning true only for a new
	 * msg_id; fwdStatus and read_status go straight into fwdEnable and read_status, and attachment
	 * is left NULL for updateMsgDetail to fill.
	 */
	public  boolean insert(String composedid,String msgid,String fromMsg,String msg,String sub,String date,String time,int fwdStatus,int read_status)
	{
        boolean flag=false;
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+MSG_TBL+" where msg_id=?",new String[]{String.valueOf(msgid)});
        if(cursor.getCount()==0)
        {                                            
            ContentValues cv=new ContentValues();

            cv.put("composedid",composedid);
            cv.put("msg_id", msgid);
            cv.put("msg",msg);
            cv.put("fromMsg" ,fromMsg);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time",time);
            cv.put("fwdEnable", fwdStatus);
            cv.put("read_status",read_status);
            db.insert(MSG_TBL, null, cv);
            flag = true;   
        }    
        cursor.close();
        db.close();
        
        return flag;                                 
	}

    /**
     * Same duplicate check and columns as insert, but writes into the notification table, so a
     * msg_id can exist in both tables independently.
     */
    public boolean insertNotiMsg(String composedid,String msgid,String fromMsg,String msg,String sub,String date,String time,int fwdStatus,int read_status)
    {
        boolean flag=false;
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+NOT_FWD_TBL+" where msg_id=?",new String[]{String.valueOf(msgid)});
        if(cursor.getCount()==0)
        {
            ContentValues cv=new ContentValues();

            cv.put("composedid",composedid);
            cv.put("msg_id", msgid);
            cv.put("msg",msg);
            cv.put("fromMsg", fromMsg);
            cv.put("sub", sub);
            cv.put("date", date);
            cv.put("time",time);
            cv.put("fwdEnable", fwdStatus);
            cv.put("read_status",read_status);
            db.insert(NOT_FWD_TBL, null, cv);
            flag = true;
        }
        cursor.close();
        db.close();

        return flag;
    }
	
	/**
	 * Sets read_status to 1 on every notification row with this msg_id; an unknown id updates no
	 * rows and raises no error. getNotiMsg calls this before reading.
	 */
	public void updateReadNotifyStatus(String id)
	{
		SQLiteDatabase db=getWritableDatabase();
		ContentValues  cv=new ContentValues();
		cv.put("read_status",1);
        db.update(NOT_FWD_TBL, cv, "msg_id=?", new String[]{String.valueOf(id)});
        db.close();
	}
	
	/**
	 * Marks a main-table message read, the counterpart of updateReadNotifyStatus; getUnreadCount
	 * no longer counts the row afterwards.
	 */
	public void updateReadStatus(String id)
	{
		SQLiteDatabase db=getWritableDatabase();
		ContentValues  cv=new ContentValues();
		cv.put("read_status", 1);
		db.update(MSG_TBL, cv, "msg_id=?",new String[]{String.valueOf(id)});
		db.close();
	}
	
	/**
	 * Overwrites both msg and attachment for the matching row, so passing null for either stores
	 * NULL rather than keeping the old value.
	 */
	public void updateMsgDetail(String id,String msg,String attachment)
	{
		SQLiteDatabase db=getWritableDatabase();
		ContentValues  cv=new ContentValues();
		cv.put("msg", msg);
		cv.put("attachment",attachment);
		db.update(MSG_TBL, cv, "msg_id=?",new String[]{String.valueOf(id)});
		db.close();
	}

    /**
     * Same overwrite as updateMsgDetail, applied to the notification table.
     */
    public void updateNotifyMsgDetail(String id,String msg,String attachment)
    {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues  cv=new ContentValues();
        cv.put("msg", msg);
        cv.put("attachment",attachment);
        db.update(NOT_FWD_TBL, cv, "msg_id=?",new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Same overwrite for forwarded messages; this is where their attachment gets filled, since
     * insertFwdMsg never sets it.
     */
    public void updateFwdMsgDetail(String id,String msg,String attachment)
    {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues  cv=new ContentValues();
        cv.put("msg", msg);
        cv.put("attachment",attachment);
        db.update(MSG_FWD_TBL, cv, "msg_id=?",new String[]{String.valueOf(id)});
        db.close();
    }

	public int getUnreadCount()
	{
		SQLiteDatabase db=getWritableDatabase();
		// The count comes from the cursor row count, and LIMIT 100 caps it: with 150 unread rows
		// this returns 100. The ORDER BY does not change the count.
		Cursor cursor=db.rawQuery("select * from "+MSG_TBL+" where read_status=0 ORDER BY id DESC limit 100",null);
		int count=cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

    /**
     * Counts unread notification rows the same way, also capped at 100.
     */
    public int getUnreadNotiCount()
    {
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+NOT_FWD_TBL+" where read_status=0 ORDER BY id DESC limit 100",null);
        int count=cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

	/**
	 * Returns the main-table messages with the 100 highest ids, newest first, or an empty list
	 * when the table is empty.
	 */
	public ArrayList<Message> getAllMessage()
	{
		ArrayList<Message> messageArrayList=new ArrayList<>();
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery("select * from "+MSG_TBL+" ORDER BY id DESC limit 100",null);
		// moveToFirst positions the cursor on the first row before the column lookups; the
		// do-while then reads that row before advancing, which is why it runs only inside the
		// count check.
		cursor.moveToFirst();
		if(cursor.getCount()>0)
		{
			// Column indexes are resolved once by name so the loop does not depend on column order
			// in the CREATE statement.
			int msgid=cursor.getColumnIndex("msg_id");
			int msg=cursor.getColumnIndex("msg");
            int composedid=cursor.getColumnIndex("composedid");
			int sub=cursor.getColumnIndex("sub");
			int fromMsg=cursor.getColumnIndex("fromMsg");
			int date=cursor.getColumnIndex("date");
			int time=cursor.getColumnIndex("time");
			int fwdEnable=cursor.getColumnIndex("fwdEnable");
			int read_status=cursor.getColumnIndex("read_status");
			int attachment=cursor.getColumnIndex("attachment");
			do
			{
				// The constructor takes composedid, msg_id, fromMsg, msg, sub, date and time in
				// that order; the setters below add the remaining columns.
				Message message=new Message(cursor.getString(composedid),cursor.getString(msgid), cursor.getString(fromMsg),cursor.getString(msg), cursor.getString(sub),  cursor.getString(date), cursor.getString(time));
				message.setFwdEnable(cursor.getInt(fwdEnable));
				message.setStatus(cursor.getInt(read_status));
				message.setAttachment(cursor.getString(attachment));
				messageArrayList.add(message);
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return messageArrayList;
	}

    /**
     * Like getAllMessage but for forwarded messages: each Message gets fwd_name and attachment,
     * while fwdEnable and read status are not set from this table, which has no such columns.
     */
    public ArrayList<Message> getAllFwdMessage()
    {
        ArrayList<Message> messageArrayList=new ArrayList<>();
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+MSG_FWD_TBL+" ORDER BY id DESC limit 100 ",null);
        cursor.moveToFirst();
        if(cursor.getCount()>0)
        {
            int msgid=cursor.getColumnIndex("msg_id");
            int msg=cursor.getColumnIndex("msg");
            int composedid=cursor.getColumnIndex("composedid");
            int sub=cursor.getColumnIndex("sub");
            int fromMsg=cursor.getColumnIndex("fromMsg");
            int date=cursor.getColumnIndex("date");
            int time=cursor.getColumnIndex("time");
            int fwdEnable=cursor.getColumnIndex("fwdEnable");
            int fwd_name=cursor.getColumnIndex("fwd_name");
            int attachment=cursor.getColumnIndex("attachment");
            do
            {
                Message message=new Message(cursor.getString(composedid), cursor.getString(msgid), cursor.getString(fromMsg),cursor.getString(msg), cursor.getString(sub),  cursor.getString(date), cursor.getString(time));
                message.setFwdName(cursor.getString(fwd_name));
                message.setAttachment(cursor.getString(attachment));
                messageArrayList.add(message);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messageArrayList;
    }

    /**
     * Lists the newest 100 notification messages the same way getAllMessage lists the main table,
     * including fwdEnable and read status.
     */
    public ArrayList<Message> getAllNotiMessage()
    {
        ArrayList<Message> messageArrayList=new ArrayList<>();
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+NOT_FWD_TBL+" ORDER BY id DESC limit 100",null);
        cursor.moveToFirst();
        if(cursor.getCount()>0)
        {
            int msgid=cursor.getColumnIndex("msg_id");
            int msg=cursor.getColumnIndex("msg");
            int composedid=cursor.getColumnIndex("composedid");
            int sub=cursor.getColumnIndex("sub");
            int fromMsg=cursor.getColumnIndex("fromMsg");
            int date=cursor.getColumnIndex("date");
            int time=cursor.getColumnIndex("time");
            int fwdEnable=cursor.getColumnIndex("fwdEnable");
            int read_status=cursor.getColumnIndex("read_status");
            int attachment=cursor.getColumnIndex("attachment");
            do
            {
                Message message=new Message(cursor.getString(composedid),cursor.getString(msgid), cursor.getString(fromMsg),cursor.getString(msg), cursor.getString(sub),  cursor.getString(date), cursor.getString(time));
                message.setFwdEnable(cursor.getInt(fwdEnable));
                message.setStatus(cursor.getInt(read_status));
                message.setAttachment(cursor.getString(attachment));
                messageArrayList.add(message);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messageArrayList;
    }

	/**
	 * Returns the first main-table row with this msg_id as a Message, or null when none matches;
	 * unlike getNotiMsg it does not mark the message read.
	 */
	public Message getMessage(String id)
	{
		Message message =null;
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery("select * from "+MSG_TBL +" where msg_id=?",new String[]{String.valueOf(id)});
		cursor.moveToFirst();
		if(cursor.getCount()>0)
		{
			int msgid=cursor.getColumnIndex("msg_id");
			int msg=cursor.getColumnIndex("msg");
            int composedid=cursor.getColumnIndex("composedid");
			int sub=cursor.getColumnIndex("sub");
			int fromMsg=cursor.getColumnIndex("fromMsg");
			int date=cursor.getColumnIndex("date");
			int time=cursor.getColumnIndex("time");
			int fwdEnable=cursor.getColumnIndex("fwdEnable");
			int read_status=cursor.getColumnIndex("read_status");
			int attachment=cursor.getColumnIndex("attachment");
			message=new Message(cursor.getString(composedid),cursor.getString(msgid), cursor.getString(fromMsg),cursor.getString(msg), cursor.getString(sub),  cursor.getString(date), cursor.getString(time));
			message.setFwdEnable(cursor.getInt(fwdEnable));
			message.setStatus(cursor.getInt(read_status));
			message.setAttachment(cursor.getString(attachment));
		}
		cursor.close();
		db.close();
		return message;
	}

    /**
     * Fetches a forwarded message by msg_id, or null; beyond the constructor fields the Message
     * carries only fwd_name and attachment.
     */
    public Message getFwdMessage(String id)
    {
        Message message =null;
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+MSG_FWD_TBL +" where msg_id=?",new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if(cursor.getCount()>0)
        {
            int msgid=cursor.getColumnIndex("msg_id");
            int msg=cursor.getColumnIndex("msg");
            int composedid=cursor.getColumnIndex("composedid");
            int sub=cursor.getColumnIndex("sub");
            int fromMsg=cursor.getColumnIndex("fromMsg");
            int date=cursor.getColumnIndex("date");
            int time=cursor.getColumnIndex("time");
            int fwdEnable=cursor.getColumnIndex("fwdEnable");
            int fwd_name=cursor.getColumnIndex("fwd_name");
            int attachment=cursor.getColumnIndex("attachment");
            message=new Message(cursor.getString(composedid),cursor.getString(msgid), cursor.getString(fromMsg),cursor.getString(msg), cursor.getString(sub),  cursor.getString(date), cursor.getString(time));
            message.setFwdName(cursor.getString(fwd_name));
            message.setAttachment(cursor.getString(attachment));
        }
        cursor.close();
        db.close();
        return message;
    }

    public Message getNotiMsg(String id)
    {
        // Marking read first means the row read below already has read_status 1, so the returned
        // Message reports it as read. That call closes the database, and the getWritableDatabase
        // call after it opens it again.
        updateReadNotifyStatus(id);
        Message message =null;
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+NOT_FWD_TBL +" where msg_id=?",new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if(cursor.getCount() > 0)
        {
            int msgid=cursor.getColumnIndex("msg_id");
            int msg=cursor.getColumnIndex("msg");
            int composedid=cursor.getColumnIndex("composedid");
            int sub=cursor.getColumnIndex("sub");
            int fromMsg=cursor.getColumnIndex("fromMsg");
            int date=cursor.getColumnIndex("date");
            int time=cursor.getColumnIndex("time");
            int fwdEnable=cursor.getColumnIndex("fwdEnable");
            int read_status=cursor.getColumnIndex("read_status");
            int attachment=cursor.getColumnIndex("attachment");
            message=new Message(cursor.getString(composedid),cursor.getString(msgid), cursor.getString(fromMsg),cursor.getString(msg), cursor.getString(sub),  cursor.getString(date), cursor.getString(time));
            message.setFwdEnable(cursor.getInt(fwdEnable));
            message.setStatus(cursor.getInt(read_status));
            message.setAttachment(cursor.getString(attachment));
        }
        cursor.close();
        db.close();
        return message;
    }

	/**
	 * Empties the three message tables by dropping them and rebuilding them through onCreate;
	 * download records survive because DWN_TBL is never dropped and its CREATE TABLE IF NOT EXISTS
	 * is skipped.
	 */
	public void clear()
	{
		SQLiteDatabase db=getWritableDatabase();
		String query="DROP TABLE IF EXISTS "+MSG_TBL;
		db.execSQL(query);
        query="DROP TABLE IF EXISTS "+MSG_FWD_TBL;
        db.execSQL(query);
        query="DROP TABLE IF EXISTS "+NOT_FWD_TBL;
        db.execSQL(query);
		// onCreate recreates the dropped tables empty, using the same statements as a first
		// install, so the schema after clear matches a fresh database.
		onCreate(db);
		db.close();
	}
}
