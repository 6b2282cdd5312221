/*
 * Resource ids are looked up by name at run time through Resources.getIdentifier, in the calling
 * app's own package, for the layout and id types.
 */
package com.cmcc.aoe.util;

import android.content.Context;

/**
 * 按名字查找应用包内的资源id, 找不到时返回 0.
 */
public final class ResourceUtils {

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
