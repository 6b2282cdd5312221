/*
 * Finishes the given detail activity on click, so the activity below it in the back stack shows
 * again.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.view.View;

/**
 * 消息详情页左上角的返回按钮: 关闭详情页, 回到消息盒子.
 */
final class DetailBtnListener implements View.OnClickListener {
	DetailBtnListener(AOEMessagDetailActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		activity.finish();
	}

	final AOEMessagDetailActivity activity;
}
