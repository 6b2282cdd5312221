/*
 * Backs the message box list with the given messages list. Each row shows a message's title and
 * its time as year-month-day hour:minute, and row views are inflated once and then reused.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcc.aoe.richpush.RichPushMessage;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * 消息盒子的列表: 每行 (布局 aoemessageitem) 显示一条消息的标题和时间.
 */
final class MessageListAdapter extends BaseAdapter {
	MessageListAdapter(Context context, ArrayList messages) {
		this.context = context;
		this.messages = messages;
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		// The id is just the row position, not the database row id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when the list offers none to recycle. Layout and view ids
			// are looked up by name through ResourceUtils.
			convertView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "aoemessageitem"),
					parent, false);
		}
		RichPushMessage message = (RichPushMessage) messages.get(position);
		TextView titleView = (TextView) convertView.findViewById(ResourceUtils.getViewId(context, "txtAOEMsgItemTitle"));
		titleView.setText(message.title);
		TextView timeView = (TextView) convertView.findViewById(ResourceUtils.getViewId(context, "txtAOEMsgItemTime"));
		// time is in epoch milliseconds and is wrapped in a Date for the pattern.
		timeView.setText(AoeUtil.formatDate(new Date(message.time), "yyyy-MM-dd HH:mm"));
		return convertView;
	}

	final Context context;
	final ArrayList messages;
}
