/*
 * Starts one new BusinessWriter thread per call and returns without waiting for the write.
 */
package com.cmcc.aoe.business;

import android.content.Context;

public final class ReportStarter
{
  public static void startWriting(Context context, String payload)
  {
    new BusinessWriter(context, payload).start();
  }
}
