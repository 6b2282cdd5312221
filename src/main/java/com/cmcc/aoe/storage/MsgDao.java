/*
 * Stores pushed messages in the aoi_msg table behind a process-wide instance. Each public method
 * is synchronized on that instance, opens a database from DbHelper, runs one query or change and
 * closes the database again. The appid column is written and matched in the form ValueCodec
 * produces, so inserts, lookups and deletes by app all pass through it. Database errors are
 * swallowed and show up only as a zero count, a zero row id or an empty list.
 */
package com.cmcc.aoe.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cmcc.aoe.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MsgDao {
    /**
     * Once the table holds this many rows, the next insert empties it before adding the new row.
     */
    private final int MAX_RECORDS = 3000;
    private DbHelper dbHelper;
    private static MsgDao instance;

    private MsgDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context);
    }

    /**
     * The Context from the first call builds the DbHelper, and arguments on later calls are
     * ignored.
     */
    public static MsgDao getInstance(Context context) {
        if (instance == null)
            synchronized (MsgDao.class) {
                if (instance == null)
                    instance = new MsgDao(context);
            }
        return instance;
    }

    private synchronized boolean isFull() {
        return countRecords() >= MAX_RECORDS;
    }

    /**
     * Returns 0 when the query throws, so a failing count never reports the table as full.
     */
    private synchronized long countRecords() {
        SQLiteDatabase db = null;
        long count = 0;
        Cursor cursor;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select count(*) from aoi_msg", null);
            cursor.moveToFirst();
            count = cursor.getLong(0);
            cursor.close();
            db.close();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when no row is added, or 0 when
     * an exception is thrown. For example, with 3000 rows stored, all of them are deleted and the
     * table ends with only the new row.
     */
    public final synchronized long insertMsg(AoiMsg msg) {
        long rowID = 0;
        SQLiteDatabase writeDb = null;
        try {
            if (isFull()) {
                Log.showTestInfo("AoiDataMsgDao info-->", "Table AoiDataMsg has more 3000 records.");
                // The table is full: clear it and insert the new message in one transaction
                writeDb = dbHelper.getWritableDatabase();
                writeDb.beginTransaction();
                writeDb.delete("aoi_msg", null, null);
                rowID = writeDb.insert("aoi_msg", null, toValues(msg));
                writeDb.setTransactionSuccessful();
                writeDb.endTransaction();
                writeDb.close();
            } else {
                writeDb = dbHelper.getWritableDatabase();
                rowID = writeDb.insert("aoi_msg", null, toValues(msg));
                writeDb.close();
            }
        } catch (Exception e) {
        }
        return rowID;
    }

    /**
     * Only appid is encoded, and _id is left for the database to assign. The other fields are
     * stored as given, and content is later read back as a blob.
     */
    private static ContentValues toValues(AoiMsg msg) {
        ContentValues cv = new ContentValues();
        ValueCodec.putEncoded(cv, "appid", msg.appId);
        cv.put("type", msg.type);
        cv.put("cont", msg.content);
        cv.put("msgid", msg.msgId);
        cv.put("taskid", msg.taskId);
        cv.put("msg_seq", msg.msgSeq);
        cv.put("push_type", msg.pushType);
        cv.put("push_property", msg.pushProperty);
        return cv;
    }

    /**
     * Returns one AoiMsg per matching row in cursor order. No match, or an error, gives an empty
     * list.
     */
    public final synchronized List queryByAppId(String appId) {
        List<AoiMsg> msgLst = new ArrayList<AoiMsg>();
        String[] columns = new String[] {
                "_id", "appid", "type", "cont", "msgid", "taskid",
                "msg_seq", "push_type", "push_property" };
        String selection = "appid=?";
        // The lookup value goes through the same encryption as toValues, so a row matches only
        // when both produced the same string for the id.
        String[] selectionArgs = new String[] {
                ValueCodec.encode(appId)
        };
        try {
            SQLiteDatabase queryDb = dbHelper.getReadableDatabase();
            Cursor cursor = queryDb.query("aoi_msg", columns, selection,
                    selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                AoiMsg msg = cursor == null ? null : buildMsg(cursor);
                msgLst.add(msg);
            }
            cursor.close();
            queryDb.close();
        } catch (Exception e) {
        }

        return msgLst;
    }

    private static AoiMsg buildMsg(Cursor cursor) {
        AoiMsg msg = new AoiMsg();
        msg.id = cursor.getLong(cursor.getColumnIndex("_id"));
        String appId = cursor.getString(cursor
                .getColumnIndex("appid"));
        // ValueCodec hands back the stored text unchanged when decryption fails.
        msg.appId = ValueCodec.decode(appId);
        msg.type = cursor.getString(cursor
                .getColumnIndex("type"));
        msg.content = cursor.getBlob(cursor
                .getColumnIndex("cont"));
        msg.msgId = cursor.getString(cursor
                .getColumnIndex("msgid"));
        msg.taskId = cursor.getString(cursor
                .getColumnIndex("taskid"));
        msg.msgSeq = cursor.getString(cursor
                .getColumnIndex("msg_seq"));
        msg.pushType = cursor.getString(cursor
                .getColumnIndex("push_type"));
        msg.pushProperty = cursor.getString(cursor
                .getColumnIndex("push_property"));
        return msg;
    }

    /**
     * Unlike appid, msgid is matched as plain text. Returns the number of deleted rows, or 0 on
     * error.
     */
    public final synchronized int deleteByMsgId(String msgId) {
        SQLiteDatabase db = null;
        int count = 0;
        String where = "msgid=?";
        String[] whereArgs = new String[] {
                msgId
        };
        try {
            db = dbHelper.getWritableDatabase();
            count = db.delete("aoi_msg", where, whereArgs);
            db.close();
        } catch (Exception e) {
        }
        return count;
    }

    public final synchronized int deleteByAppAndType(String appId, String type) {
        SQLiteDatabase db = null;
        int count = 0;
        String where = "appid=? and type=?";
        String[] whereArgs = new String[] {
                ValueCodec.encode(appId), type
        };
        try {
            db = dbHelper.getWritableDatabase();
            count = db.delete("aoi_msg", where, whereArgs);
            db.close();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Errors are swallowed and nothing is returned, so a caller cannot tell whether rows were
     * removed.
     */
    public final synchronized void deleteAll() {
        SQLiteDatabase db = null;
        String where = "";
        try {
            db = dbHelper.getWritableDatabase();
            db.delete("aoi_msg", where, null);
            db.close();
        } catch (Exception e) {
        }
    }
}
