/*
 * Finishes the message box activity it was built with when its close button is clicked.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.view.View;

/**
 * 消息盒子左上角的关闭按钮: 关闭消息盒子.
 */
final class CloseClickListener implements View.OnClickListener {
	CloseClickListener(AOEMessageBoxActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		activity.finish();
	}

	final AOEMessageBoxActivity activity;
}
