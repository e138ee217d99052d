/*
 * Stores messages in an SQLite database named ro_db. It has three message tables (inbox, forwarded
 * and notification) and a download table that maps URLs to local paths. getDatabase hands out one
 * shared helper. Each method opens the writable database, runs its query or update, then closes
 * the cursor and the database before returning. The insert methods first query by msg_id or
 * downloadUrl and skip the insert when a match exists. Readers return the newest 100 rows as
 * Message objects, updates match rows by msg_id, and clear drops the message tables and rebuilds
 * them through onCreate.
 */
package app.cylavan.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cylavan.com.Message;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper calls onCreate the first time the database file is opened at schema version
 * VER.
 */
public class Database extends SQLiteOpenHelper {
	/**
	 * The single instance shared by every caller of getDatabase; it stays null until the first
	 * call.
	 */
	private static Database database=null;
	/**
	 * The SQL in onCreate writes these table names out literally, so renaming a constant without
	 * editing onCreate would point queries at a table that was never created.
	 */
	private static final String MSG_TBL = "msg_tbl";
	private static final String MSG_FWD_TBL = "msg_fwd_tbl";
	private static final String DWN_TBL = "download_tbl";
	private static final String NOT_FWD_TBL = "notify_fwd_tbl";
	/**
	 * Passed to the helper as the schema version; because onUpgrade is empty, raising it runs no
	 * migration and leaves existing tables as they were.
	 */
	private static final int VER = 1;
	private Database(Context context) {
		// Opens or creates the file "ro_db" with no custom cursor factory.
		super(context, "ro_db", null, VER);
		
	}
	/**
	 * Builds the instance with the first context passed in; later calls return that same object
	 * and ignore their context argument.
	 */
	public static Database getDatabase(Context context){
		if(database==null)
			database = new Database(context);
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	
		// id INTEGER PRIMARY KEY aliases the SQLite rowid, which is assigned automatically on
		// insert. The readers' ORDER BY id DESC therefore lists the newest rows first.
		String table = "Create table IF NOT EXISTS msg_tbl" 
				+ "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,"
				+ "date text,time text,read_status int,fwdEnable int,attachment text)" ;
		db.execSQL(table);
		System.out.println("msg_tbl created");
		// The forwarded table has a fwd_name column but no read_status or fwdEnable columns,
		// unlike the other two message tables.
		table = "Create table IF NOT EXISTS msg_fwd_tbl" 
				+ "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,"
				+ "fwd_name text,date text,time text,attachment text)" ;
		db.execSQL(table);
		System.out.println("msg_fwd_tbl created");

		// IF NOT EXISTS matters here because clear keeps this table and then calls onCreate again;
		// without it, recreation would fail with "table already exists".
		table = "Create table IF NOT EXISTS download_tbl"
				+ "(id INTEGER PRIMARY KEY,downloadPath text,downloadUrl text)";
		db.execSQL(table);
		System.out.println("download_tbl created");

		// Uses exactly the same columns as msg_tbl, so the notification methods mirror the inbox
		// methods.
		table = "Create table IF NOT EXISTS notify_fwd_tbl" 
				+ "(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text,sub text,"
				+ "date text,time text,read_status int,fwdEnable int,attachment text)" ;
		db.execSQL(table);
		System.out.println("notify_fwd_tbl created");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns true only when no forwarded row with the same msg_id existed. The attachment column
	 * is not set here and stays null until updateFwdMsgDetail writes it.
	 */
	public boolean insertFwdMsg(String composedid,String msgid, String fromMsg,
			String msg, String sub,String date,String time,String fwd_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		// String.valueOf turns a null id into the text "null", so the bound argument is never
		// null.
		Cursor c = db.rawQuery("select * from "+MSG_FWD_TBL+" where msg_id=?", new String[]{String.valueOf(msgid)});
		boolean isInsert = false;
		// A count of zero means this msg_id is not stored yet; otherwise nothing is written and
		// false is returned.
		if(c.getCount()==0){
			isInsert = true;
		ContentValues cv = new ContentValues();
		cv.put("composedid", composedid);
		cv.put("msg_id", msgid);
		cv.put("msg", msg);
		cv.put("fromMsg",fromMsg);
		cv.put("sub",sub);
		cv.put("date",date);
		cv.put("time",time);
		cv.put("fwd_name",fwd_name);
		db.insert(MSG_FWD_TBL, null, cv);
		}
		// The cursor is closed before the database is closed, and this happens whether or not a
		// row was inserted.
		c.close();
		db.close();
		return isInsert;
	}	

	/**
	 * Keeps the first path recorded for a URL. A second call with the same URL and a different
	 * path leaves the stored path unchanged.
	 */
	public void insertDownload(String downloadUrl,String downloadPath) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("select * from "+DWN_TBL+" where downloadUrl=?", new String[]{String.valueOf(downloadUrl)});
		if(c.getCount()==0){
			ContentValues cv = new ContentValues();
			cv.put("downloadPath", downloadPath);
			cv.put("downloadUrl", downloadUrl);
			db.insert(DWN_TBL, null, cv);
		}
		c.close();
		db.close();
	}	
	
	/**
	 * Returns {downloadPath, downloadUrl} for the first row matching the URL, or null when the URL
	 * has never been recorded.
	 */
	public String[] isHave(String downloadUrl) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("select * from "+DWN_TBL+" where downloadUrl=?", new String[]{String.valueOf(downloadUrl)});
		String[] downloadData = null;
		if(c.getCount()>0){
			// The cursor starts before the first row, so one moveToNext lands on the first match.
			c.moveToNext();
			downloadData = new String[]{c.getString(c.getColumnIndex("downloadPath")),
					                    c.getString(c.getColumnIndex("downloadUrl"))};
		}
		c.close();
		db.close();		
		return downloadData;
	}
		
	/**
	 * method to insert a message, unless one with the same msg_id is stored already
	 * 
	 * @return true if the message was inserted
	 */
	public boolean insert(String composedid,String msgid, String fromMsg,
			String msg, String sub,String date,String time,int fwdStatus,int read_status) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("select * from "+MSG_TBL+" where msg_id=?", new String[]{String.valueOf(msgid)});
		boolean isInsert = false;
		// The duplicate check runs on the same connection just before the insert.
		if(c.getCount()==0){
			isInsert = true;
			ContentValues cv = new ContentValues();
			cv.put("composedid", composedid);
			cv.put("msg_id", msgid);
			cv.put("msg", msg);
			cv.put("fromMsg",fromMsg);
			cv.put("sub",sub);
			cv.put("date",date);
			cv.put("time",time);
			// The fwdStatus argument is stored in the fwdEnable column.
			cv.put("fwdEnable",fwdStatus);
			cv.put("read_status",read_status);
			db.insert(MSG_TBL, null, cv);
		}
		c.close();
		db.close();
		return isInsert;
	}

	/**
	 * Works like insert but targets the notification table; returns false when the msg_id is
	 * already there.
	 */
	public boolean insertNotiMsg(String composedid,String msgid, String fromMsg,
			String msg, String sub,String date,String time,int fwdStatus,int read_status) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("select * from "+NOT_FWD_TBL+" where msg_id=?", new String[]{String.valueOf(msgid)});
		boolean isInsert = false;
		if(c.getCount()==0){
			isInsert = true;
			ContentValues cv = new ContentValues();
			cv.put("composedid", composedid);
			cv.put("msg_id", msgid);
			cv.put("msg", msg);
			cv.put("fromMsg",fromMsg);
			cv.put("sub",sub);
			cv.put("date",date);
			cv.put("time",time);
			cv.put("fwdEnable",fwdStatus);
			cv.put("read_status",read_status);
			db.insert(NOT_FWD_TBL, null, cv);
		}
		c.close();
		db.close();
		return isInsert;
	}

	/**
	 * Sets read_status to 1 on every notification row with this msg_id; if no row matches, nothing
	 * changes.
	 */
	public void updateReadNotifyStatus(String id){
		SQLiteDatabase database = this.getWritableDatabase();
		 ContentValues updateMsgValues = new ContentValues();
		 updateMsgValues.put("read_status",1);
		 database.update(NOT_FWD_TBL, updateMsgValues, 
				 "msg_id=?", new String[]{String.valueOf(id)});
		 database.close();
	}
	
	/**
	 * Same as updateReadNotifyStatus but for the inbox table; getUnreadCount stops counting these
	 * rows afterwards.
	 */
	public void updateReadStatus(String id){
		SQLiteDatabase database = this.getWritableDatabase();
		 ContentValues updateMsgValues = new ContentValues();
		 updateMsgValues.put("read_status",1);
		 database.update(MSG_TBL, updateMsgValues, 
				 "msg_id=?", new String[]{String.valueOf(id)});
		 database.close();
	}
	
	/**
	 * Overwrites only msg and attachment on inbox rows matching msg_id; sender, subject, date,
	 * time and flags stay as they were.
	 */
	public void updateMsgDetail(String id,String data,String attachment){
		SQLiteDatabase database = this.getWritableDatabase();
		 ContentValues updateMsgValues = new ContentValues();
		 updateMsgValues.put("msg",data);
		 updateMsgValues.put("attachment",attachment);
		 database.update(MSG_TBL, updateMsgValues, 
				 "msg_id=?", new String[]{String.valueOf(id)});
		 database.close();
	}
	
	/**
	 * Same overwrite as updateMsgDetail, applied to the notification table.
	 */
	public void updateNotifyMsgDetail(String id,String data,String attachment){
		SQLiteDatabase database = this.getWritableDatabase();
		 ContentValues updateMsgValues = new ContentValues();
		 updateMsgValues.put("msg",data);
		 updateMsgValues.put("attachment",attachment);
		 database.update(NOT_FWD_TBL, updateMsgValues, 
				 "msg_id=?", new String[]{String.valueOf(id)});
		 database.close();
	}
	
	/**
	 * Same overwrite, applied to the forwarded table; this is the only method here that fills its
	 * attachment column.
	 */
	public void updateFwdMsgDetail(String id,String data,String attachment){
		SQLiteDatabase database = this.getWritableDatabase();
		 ContentValues updateMsgValues = new ContentValues();
		 updateMsgValues.put("msg",data);
		 updateMsgValues.put("attachment",attachment);
		 database.update(MSG_FWD_TBL, updateMsgValues, 
				 "msg_id=?", new String[]{String.valueOf(id)});
		 database.close();
	}
	
	/**
	 * method to retrieve number of unread messages (among the latest 100)
	 * 
	 * @return
	 */
	public int getUnreadCount() {
		SQLiteDatabase db = this.getWritableDatabase();
		// The LIMIT caps the result at 100. With 150 unread rows, this returns 100.
		Cursor c = db.rawQuery("select * from " + MSG_TBL
				+ " where read_status=0 ORDER BY id DESC limit 100", null);
		int unreadCount = c.getCount();
		c.close();
		db.close();
		return unreadCount;
	}

	/**
	 * method to retrieve number of unread notification messages (among the latest 100)
	 * 
	 * @return
	 */
	public int getUnreadNotiCount() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Also capped at 100 by the LIMIT, counting only notification rows still at read_status 0.
		Cursor c = db.rawQuery("select * from " + NOT_FWD_TBL
				+ " where read_status=0 ORDER BY id DESC limit 100", null);
		int unreadCount = c.getCount();
		c.close();
		db.close();
		return unreadCount;
	}
	
	/**
	 * method to retrieve the latest 100 messages
	 * 
	 * @return
	 */
	public ArrayList<Message> getAllMessage() {
		ArrayList<Message> msgList = new ArrayList<Message>();
		SQLiteDatabase db = this.getWritableDatabase();
		// Newest first: the row with the highest id comes first in the list.
		Cursor c = db.rawQuery("select * from "+MSG_TBL+" ORDER BY id DESC limit 100", null);
		// The do-while below relies on the cursor already sitting on the first row. For an empty
		// table the count check skips the loop and an empty list is returned.
		c.moveToFirst();
		if(c.getCount()>0){
			// Column indices are looked up once and reused for every row.
			int msgid_index = c.getColumnIndex("msg_id");
			int msg_index = c.getColumnIndex("msg");
			int composed_index = c.getColumnIndex("composedid");
			int subject_index = c.getColumnIndex("sub");
			int fromMsg_index = c.getColumnIndex("fromMsg");
			int date_index = c.getColumnIndex("date");
			int time_index = c.getColumnIndex("time");
			int fwdEnable_index = c.getColumnIndex("fwdEnable");
			int statusIndex = c.getColumnIndex("read_status");
			int att_index = c.getColumnIndex("attachment");
			do {
				Message message = new Message(c.getString(composed_index),c.getString(msgid_index),
						c.getString(fromMsg_index), c.getString(msg_index),c.getString(subject_index), 
						c.getString(date_index),c.getString(time_index));
				// The fwdEnable and read_status integers are copied as stored, for example 0 for
				// unread.
				message.setFwdEnable(c.getInt(fwdEnable_index));
				message.setStatus(c.getInt(statusIndex));
				message.setAttachment(c.getString(att_index));
				msgList.add(message);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return msgList;
	}
	
	/**
	 * method to retrieve the latest 100 forwarded messages
	 * 
	 * @return
	 */
	public ArrayList<Message> getAllFwdMessage() {
		ArrayList<Message> msgList = new ArrayList<Message>();
		SQLiteDatabase db = this.getWritableDatabase();
		// Reads the forwarded table, whose rows are also returned newest first and capped at 100.
		Cursor c = db.rawQuery("select * from "+MSG_FWD_TBL+" ORDER BY id DESC limit 100", null);
		c.moveToFirst();
		if(c.getCount()>0){
			int msgid_index = c.getColumnIndex("msg_id");
			int msg_index = c.getColumnIndex("msg");
			int composed_index = c.getColumnIndex("composedid");
			int subject_index = c.getColumnIndex("sub");
			int fromMsg_index = c.getColumnIndex("fromMsg");
			int date_index = c.getColumnIndex("date");
			int time_index = c.getColumnIndex("time");
			int fwdEnable_index = c.getColumnIndex("fwdEnable");
			int fwdname_index = c.getColumnIndex("fwd_name");
			int att_index = c.getColumnIndex("attachment");
			
			do {
				Message message = new Message(c.getString(composed_index),c.getString(msgid_index),
						c.getString(fromMsg_index), c.getString(msg_index),c.getString(subject_index), 
						c.getString(date_index),c.getString(time_index));
				// Forwarded rows carry fwd_name instead of read_status, so setFwdName is used and
				// setStatus is not called.
				message.setFwdName(c.getString(fwdname_index));
				message.setAttachment(c.getString(att_index));
				msgList.add(message);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return msgList;
	}
	
	/**
	 * method to retrieve the latest 100 notification messages
	 * 
	 * @return
	 */
	public ArrayList<Message> getAllNotiMessage() {
		ArrayList<Message> msgList = new ArrayList<Message>();
		SQLiteDatabase db = this.getWritableDatabase();
		// Reads the notification table with the same ordering and limit as the inbox reader.
		Cursor c = db.rawQuery("select * from "+NOT_FWD_TBL+" ORDER BY id DESC limit 100", null);
		c.moveToFirst();
		if(c.getCount()>0){
			int msgid_index = c.getColumnIndex("msg_id");
			int msg_index = c.getColumnIndex("msg");
			int composed_index = c.getColumnIndex("composedid");
			int subject_index = c.getColumnIndex("sub");
			int fromMsg_index = c.getColumnIndex("fromMsg");
			int date_index = c.getColumnIndex("date");
			int time_index = c.getColumnIndex("time");
			int fwdEnable_index = c.getColumnIndex("fwdEnable");
			int statusIndex = c.getColumnIndex("read_status");
			int att_index = c.getColumnIndex("attachment");
			do {
				Message message = new Message(c.getString(composed_index),c.getString(msgid_index),
						c.getString(fromMsg_index), c.getString(msg_index),c.getString(subject_index), 
						c.getString(date_index),c.getString(time_index));
				message.setFwdEnable(c.getInt(fwdEnable_index));
				message.setStatus(c.getInt(statusIndex));
				message.setAttachment(c.getString(att_index));
				msgList.add(message);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return msgList;
	}
	/**
	 * method to retrieve the message with the given msg_id, or null
	 * 
	 * @return
	 */
	public Message getMessage(String mid) {
		Message message = null;
		SQLiteDatabase db = this.getWritableDatabase();
		// If several rows share this msg_id, only the first returned row is turned into a Message.
		Cursor c = db.rawQuery("select * from "+MSG_TBL+" where msg_id=?", new String[]{String.valueOf(mid)});
		c.moveToFirst();
		if(c.getCount()>0){
			int msgid_index = c.getColumnIndex("msg_id");
			int msg_index = c.getColumnIndex("msg");
			int composed_index = c.getColumnIndex("composedid");
			int subject_index = c.getColumnIndex("sub");
			int fromMsg_index = c.getColumnIndex("fromMsg");
			int date_index = c.getColumnIndex("date");
			int time_index = c.getColumnIndex("time");
			int fwdEnable_index = c.getColumnIndex("fwdEnable");
			int statusIndex = c.getColumnIndex("read_status");
			int att_index = c.getColumnIndex("attachment");
				 // Builds the Message from the first row only; there is no loop here.
				 message = new Message(c.getString(composed_index),c.getString(msgid_index),
						c.getString(fromMsg_index), c.getString(msg_index),c.getString(subject_index), 
						c.getString(date_index),c.getString(time_index));
				message.setFwdEnable(c.getInt(fwdEnable_index));
				message.setStatus(c.getInt(statusIndex));
				message.setAttachment(c.getString(att_index));
		}
		c.close();
		db.close();
		return message;
	}
	/**
	 * method to retrieve the forwarded message with the given msg_id, or null
	 * 
	 * @return
	 */
	public Message getFwdMessage(String mid) {
		Message message = null;
		SQLiteDatabase db = this.getWritableDatabase();
		// Looks up the forwarded table by msg_id and returns null when nothing matches.
		Cursor c = db.rawQuery("select * from "+MSG_FWD_TBL+" where msg_id=?", new String[]{String.valueOf(mid)});
		c.moveToFirst();
		if(c.getCount()>0){
			int msgid_index = c.getColumnIndex("msg_id");
			int msg_index = c.getColumnIndex("msg");
			int composed_index = c.getColumnIndex("composedid");
			int subject_index = c.getColumnIndex("sub");
			int fromMsg_index = c.getColumnIndex("fromMsg");
			int date_index = c.getColumnIndex("date");
			int time_index = c.getColumnIndex("time");
			int fwdEnable_index = c.getColumnIndex("fwdEnable");
			int fwdname_index = c.getColumnIndex("fwd_name");
			int att_index = c.getColumnIndex("attachment");
			
			message = new Message(c.getString(composed_index),c.getString(msgid_index),
					c.getString(fromMsg_index), c.getString(msg_index),c.getString(subject_index), 
					c.getString(date_index),c.getString(time_index));
			// The attachment stays null unless updateFwdMsgDetail has set it.
			message.setFwdName(c.getString(fwdname_index));
			message.setAttachment(c.getString(att_index));
		}
		c.close();
		db.close();
		return message;
	}
	
	/**
	 * method to mark the notification message with the given msg_id as read
	 * and retrieve it, or null
	 * 
	 * @return
	 */
	public Message getNotiMsg(String mid) {
		// Runs before the query, so the returned Message already shows read_status 1; a stored 0
		// comes back as 1. Reading a message this way also lowers getUnreadNotiCount.
		updateReadNotifyStatus(mid);
		
		Message message = null;
		// updateReadNotifyStatus closed the database, so this call opens it again.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("select * from "+NOT_FWD_TBL+" where msg_id=?", new String[]{String.valueOf(mid)});
		c.moveToFirst();
		if(c.getCount()>0){
			int msgid_index = c.getColumnIndex("msg_id");
			int msg_index = c.getColumnIndex("msg");
			int composed_index = c.getColumnIndex("composedid");
			int subject_index = c.getColumnIndex("sub");
			int fromMsg_index = c.getColumnIndex("fromMsg");
			int date_index = c.getColumnIndex("date");
			int time_index = c.getColumnIndex("time");
			int fwdEnable_index = c.getColumnIndex("fwdEnable");
			int statusIndex = c.getColumnIndex("read_status");
			int att_index = c.getColumnIndex("attachment");
			
			message = new Message(c.getString(composed_index),c.getString(msgid_index),
					c.getString(fromMsg_index), c.getString(msg_index),c.getString(subject_index), 
					c.getString(date_index),c.getString(time_index));
			message.setFwdEnable(c.getInt(fwdEnable_index));
			message.setStatus(c.getInt(statusIndex));
			message.setAttachment(c.getString(att_index));
		}
		c.close();
		db.close();
		return message;
	}
	/**
	 * method to drop the message tables (downloads are kept) and create
	 * them once again
	 */
	public void clear() {
		SQLiteDatabase db = this.getWritableDatabase();
		// download_tbl is not dropped, so saved download paths survive.
		String table = "DROP TABLE IF EXISTS " + MSG_TBL;
		db.execSQL(table);
		table = "DROP TABLE IF EXISTS " + MSG_FWD_TBL;
		db.execSQL(table);
		table = "DROP TABLE IF EXISTS " + NOT_FWD_TBL;
		db.execSQL(table);
		// Recreates empty message tables; the old rows are gone, so getAllMessage returns an empty
		// list afterwards.
		onCreate(db);
		db.close();
	}
}
