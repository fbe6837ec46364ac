/*
 * Makes an activity's window full screen with no title bar; Android throws if the feature is
 * requested after content has been added.
 */
package com.bz.simplesdk.restoretogame;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 *     界面工具
 */
public class UIUtil {

    /*
        全屏显示, 无标题栏; 须在添加内容之前调用
     */
    public static void fullShow(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
