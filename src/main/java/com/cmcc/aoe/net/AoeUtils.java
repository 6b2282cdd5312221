/*
 * Static helpers that share no state: they copy a bundled asset into app-private storage, read the
 * current user's serial number through reflection, and build the Message sent to a Messenger-based
 * service.
 */
package com.cmcc.aoe.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.cmcc.aoe.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AoeUtils {
    /**
     * Copies an asset into the app's files directory once and returns the copy. An existing file
     * of that name is returned as is and never refreshed. Returns null if the copy fails, and
     * removes what was written of it.
     */
    public static File getFileFromAssets(Context context, String fileName, String filePath) {
        File file;
        // The local copy is named by fileName alone, so assets with the same name in different
        // asset folders share one copy.
        String localFilePath = context.getFilesDir() + "/" + fileName;
        if ((file = new File(localFilePath)).exists()) {
            return file;
        }
        // The asset path is filePath and fileName joined with nothing between them, so a folder
        // prefix needs its own trailing slash: "certs/" and "a.pem" open "certs/a.pem".
        try (InputStream is = context.getAssets().open(filePath + fileName);
                FileOutputStream fos = new FileOutputStream(localFilePath)) {
            byte[] buffer = new byte[16384];
            while (true) {
                // read returns -1 at the end of the stream, which ends the loop, and a zero-byte
                // read also ends it.
                int bytesRead = is.read(buffer, 0, 16384);
                if (bytesRead <= 0) {
                    break;
                }
                fos.write(buffer, 0, bytesRead);
            }
            fos.close();
            is.close();

            File outputfile = new File(localFilePath);
            if (!outputfile.exists()) {
                return null;
            }
            return file;
        } catch (Exception e) {
            Log.showTestInfo("AoeHelper", "Exception:" + e.getMessage());
            // Removes a partial copy, because a later call would otherwise find it through
            // exists() and return the truncated file.
            file.delete();
            return null;
        }
    }

    /**
     * Returns the calling process's user serial number as a decimal string, so a serial of 0 gives
     * "0". Returns null when there is no user manager or when any reflective step throws.
     */
    public static String getUserSerial(Context context) {
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            Log.d("AoeHelper", "no user manager");
            return null;
        }
        try {
            // Resolved through reflection: UserHandle APIs are missing on older platforms
            Method method = android.os.Process.class
                    .getMethod("myUserHandle", new Class[0]);
            Object userHandle = method.invoke(android.os.Process.class,
                    new Object[0]);

            Class userManagerClass = userManager.getClass();

            Class[] parameterTypes = new Class[1];

            // The parameter type comes from the runtime class of the handle, so the lookup finds
            // getSerialNumberForUser without naming UserHandle at compile time.
            parameterTypes[0] = userHandle.getClass();
            method = userManagerClass.getMethod("getSerialNumberForUser",
                    parameterTypes);
            return String.valueOf(((Long) method.invoke(userManager,
                    new Object[] { userHandle })).longValue());
        } catch (NoSuchMethodException e) {
            Log.e("AoeHelper", "getU errr:", e);
        } catch (IllegalArgumentException e) {
            Log.e("AoeHelper", "getU errr:", e);
        } catch (IllegalAccessException e) {
            Log.e("AoeHelper", "getU errr:", e);
        } catch (InvocationTargetException e) {
            Log.e("AoeHelper", "getU errr:", e);
        } catch (Exception e) {
            Log.e("AoeHelper", "getU errr:", e);
        }
        return null;
    }

    /**
     * Builds a message with what = 1 and both args 0. The msgType argument is stored under the
     * "appid" key, and replyTo lets the receiver answer through the caller's Messenger.
     */
    public static Message buildAppMessage(Messenger replyTo, String msgType, String pkgName) {
        Message message = Message.obtain(null, 1, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("appid", msgType);
        bundle.putString("packageName", pkgName);
        message.replyTo = replyTo;
        message.setData(bundle);
        return message;
    }
}
