/*
 * Pairs a numeric process id, parsed from text, with a package name, plus an app-info slot that
 * the constructor leaves null.
 */
package com.cmcc.aoe.util;

import com.cmcc.aoe.storage.AoeAppInfo;

/** The process info. */
public final class ProcessInfo {
    public int pid;
    public String packageName;
    public AoeAppInfo appInfo;

    public ProcessInfo(String pid, String packageName) {
        // Integer.parseInt throws NumberFormatException for a non-numeric id, so no object is
        // built for it.
        this.pid = Integer.parseInt(pid);
        this.packageName = packageName;
    }
}
