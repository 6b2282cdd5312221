package com.cmcc.aoe.business;

import android.content.Context;

public final class ReportStarter
{
  public static void startWriting(Context paramContext, String paramString)
  {
    new BusinessWriter(paramContext, paramString).start();
  }
}
