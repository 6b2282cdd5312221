/*
 * Opens the detail activity for the clicked row and passes that row's RichPushMessage under the
 * "RichPushData" extra.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cmcc.aoe.richpush.RichPushMessage;

/**
 * 点击消息列表中的一条消息: 进入该消息的详情页.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {
	ItemClickListener(AOEMessageBoxActivity activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		// position indexes the activity's messages list directly, so that list must be the one the
		// adapter shows, in the same order.
		bundle.putSerializable("RichPushData", (RichPushMessage) activity.messages.get(position));
		activity.startActivityWithExtras(AOEMessagDetailActivity.class, bundle);
	}

	final AOEMessageBoxActivity activity;
}
