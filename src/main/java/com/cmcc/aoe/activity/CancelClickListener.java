/*
 * Closes the MessageAlert it was built with when its view is clicked, and records nothing.
 */
package com.cmcc.aoe.activity;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	CancelClickListener(MessageAlert alert) {
		this.alert=alert; 
	}

	public final void onClick(View view) {
		alert.finish();
	}
	
	final MessageAlert alert;
}
