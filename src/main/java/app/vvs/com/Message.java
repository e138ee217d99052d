/*
 * Holds one stored message. The constructor sets the ids, sender, text, subject, date and time;
 * status, the forward flag, the forwarder name and the attachment are set afterwards through
 * setters. Until they are set, status and fwdEnable are 0 and fwdName and attachment are null.
 * getDateTime turns the two date strings into milliseconds.
 */
package app.vvs.com;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One stored message. date is "dd-MM-yyyy" and time "HH:mm:ss", as the server sends them.
 */
public class Message {
    String composedid, msgId, from, msg, sub, date, time;
    int status, fwdEnable;
    String fwdName, attachment;

    public Message(String composedid, String msgId, String from, String msg, String sub, String date, String time) {
        this.composedid = composedid;
        this.msgId = msgId;
        this.from = from;
        this.msg = msg;
        this.sub = sub;
        this.date = date;
        this.time = time;
    }

    /**
     * Returns msgId, not composedid; MainActivity sends this value as the Message extra.
     */
    public String getId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public String getSub() {
        return sub;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    /**
     * Epoch milliseconds of date and time, or 0 when they do not parse.
     */
    public long getDateTime() {
        try {
            // Date and time are joined with a space to match the pattern. Parsing uses the default
            // time zone, so the same strings give different values in different zones. A null date
            // makes the text "null " plus the time, which fails to parse and returns 0.
            return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).parse(date + " " + time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFwdEnable() {
        return fwdEnable;
    }

    public void setFwdEnable(int fwdEnable) {
        this.fwdEnable = fwdEnable;
    }

    public String getFwdName() {
        return fwdName;
    }

    public void setFwdName(String fwdName) {
        this.fwdName = fwdName;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
}
