/*
 * Rebuilds the text of an incoming SMS from the "pdus" extra of a broadcast intent. Each part's
 * user data is decoded as UTF-8 and appended in order.
 */
package com.cmcc.aoe.util;

import android.content.Intent;
import android.telephony.SmsMessage;

/**
 *
 * Sms util.
 */
public final class SmsUtil {

    /** @return String Extract sms text. */
    public static String extractSmsText(Intent intent) {

        intent.getData();
        // A missing "pdus" extra leaves pdus null, and reading its length throws
        // NullPointerException.
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduArray = new byte[pdus.length][];
        for (int i = 0; i < pdus.length; i++) {
            pduArray[i] = (byte[]) pdus[i];
        }
        SmsMessage[] messages = new SmsMessage[pduArray.length];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = SmsMessage.createFromPdu(pduArray[i]);
        }

        String text = "";
        // 遍历短信, 各段依次相连
        for (SmsMessage message : messages) {
            try {
                // A part whose decoding throws is skipped, and the remaining parts are still
                // appended.
                text += new String(message.getUserData(), "UTF-8");
                Log.showTestInfo("SmsUtil", "handle sms Data,this UserData is:" + text);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return text;
    }

}
