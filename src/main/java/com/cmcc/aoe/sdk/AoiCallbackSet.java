/*
 * Composite AoiCallback that forwards every event to its registered callbacks in list order, so
 * one AOI delivery reaches several listeners. The list is either replaced as a whole by
 * resetAllAoiCallback or extended by addCallback. Duplicates are kept, and each copy is called.
 * setContext does nothing here.
 */
package com.cmcc.aoe.sdk;

import android.content.Context;

import com.cmcc.aoe.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 接收aoi回调后需要转发给的所有aoicallback
 */
public class AoiCallbackSet extends AoiCallback
{
    /**
     * Insertion order is dispatch order; the list has no locking of its own.
     */
    private List<AoiCallback> callbacks = new ArrayList<AoiCallback>();
    
    @Override
    public void setContext(Context context)
    {
    }
    
    @Override
    public void onInit(int iRet, String appid)
    {
        // The size is taken before the loop, so a callback added during dispatch is not reached in
        // this pass; the other forwarding methods do the same.
        int size = callbacks.size();
        for (int i=0;i<size;i++)
        {
            callbacks.get(i).onInit(iRet, appid);
        }
    }
    
    @Override
    public void onPostData(int iRet, byte[] cookie)
    {
        int size = callbacks.size();
        for (int i=0;i<size;i++)
        {
            callbacks.get(i).onPostData(iRet, cookie);
        }
    }
    
    @Override
    public void onNotifyData(int iRet, byte[] data)
    {
        int size = callbacks.size();
        for (int i=0;i<size;i++)
        {
            callbacks.get(i).onNotifyData(iRet,data);
        }
    }
    
    @Override
    public void onUnregister(int iRet)
    {
        int size = callbacks.size();
        for (int i=0;i<size;i++)
        {
            callbacks.get(i).onUnregister(iRet);
        }
    }
    
    @Override
    public void onState(int iRet)
    {
        int size = callbacks.size();
        for (int i=0;i<size;i++)
        {
            callbacks.get(i).onState(iRet);
        }
    }
    
    @Override
    public void onFindToken(int iRet, String token)
    {
        int size = callbacks.size();
        for (int i=0;i<size;i++)
        {
            callbacks.get(i).onFindToken(iRet, token);
        }
    }
    
    /**
     * Logs the incoming and old sizes, clears the list, then copies the given callbacks; a null
     * argument leaves the set empty.
     */
    public void resetAllAoiCallback(List<AoiCallback> cbs)
    {
        Log.mustPrint("aoicallset", "input:"+(cbs!=null?cbs.size():""));
        Log.mustPrint("aoicallset", "old:"+callbacks.size());
        callbacks.clear();
        
        if (cbs != null)
        {
            callbacks.addAll(cbs);
        }
    }
    
    public void addCallback(AoiCallback cb)
    {
        // Appends without checking for an existing entry, so adding the same callback twice makes
        // it receive each event twice.
        callbacks.add(cb);
    }
    
}
