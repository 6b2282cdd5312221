/*
 * Stores the message box's rich push messages in the rich_message table of aoe_richpush.db and
 * reads one app's messages back, newest first, as RichPushMessage objects for the message box
 * list.
 */
package com.cmcc.aoe.core.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cmcc.aoe.richpush.RichPushMessage;
import com.cmcc.aoe.util.Log;

import java.util.ArrayList;

/**
 * 消息盒子的富媒体消息表 rich_message (数据库 aoe_richpush.db), 每行属于一个 appid.
 */
public class MessageDao extends SQLiteOpenHelper {

	public MessageDao(Context context) {
		// This is schema version 1. Raising the version runs onUpgrade, which drops the table and
		// recreates it empty.
		super(context, "aoe_richpush.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE rich_message (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " appid TEXT, msgid TEXT, title TEXT, url TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS rich_message");
		onCreate(db);
	}

	/**
	 * 读出该应用保存的消息, 最新的在前; 没有或查询失败时返回空列表.
	 */
	public ArrayList query(String appId) {
		ArrayList<RichPushMessage> messages = new ArrayList<RichPushMessage>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			// The columns are read by index in this projection order: 0 msgid, 1 title, 2 url, 3
			// time. The appid filter is bound as a parameter.
			Cursor cursor = db.query("rich_message", new String[] { "msgid", "title", "url", "time" },
					"appid=?", new String[] { appId }, null, null, "time desc");
			while (cursor.moveToNext()) {
				RichPushMessage message = new RichPushMessage();
				message.msgId = cursor.getString(0);
				message.title = cursor.getString(1);
				message.url = cursor.getString(2);
				message.time = cursor.getLong(3);
				messages.add(message);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			// A failure is only logged, so the caller gets whatever was read before it, possibly
			// nothing.
			Log.e("MessageDao", "query e:" + e);
		}
		return messages;
	}
}
