/*
 * Decides which storage access the restore needs and requests it. The constructor fixes
 * `permissions` once: the three media read permissions on TIRAMISU and later, otherwise the
 * read/write external storage pair. check and request take the same enableManagerAllFile flag. On
 * R and later with the flag set, both use all-files access: check reads isExternalStorageManager
 * and request opens the settings screen. Otherwise both use runtime permissions. The two request
 * codes are public so the activity can match the results, and isVirtualEnvironment stops the
 * settings jump when the app runs inside one of the listed host packages.
 */
package com.bz.simplesdk.restoretogame;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.util.Iterator;
import java.util.LinkedList;

/**
 *      权限工具
 */
public class PermissionsUtil {
    /**
     * Package names matched as substrings of the app's files directory path by
     * isVirtualEnvironment.
     */
    private final LinkedList<String> virtualList = new LinkedList<>();
    /**
     * Passed to requestPermissions and compared in RestoreActivity.onRequestPermissionsResult.
     */
    public int REQUEST_STORAGE_RESULT = 10086;
    /**
     * Used for both settings intents in jumpSettingsAction and compared in
     * RestoreActivity.onActivityResult.
     */
    public int REQUEST_SETTINGS_ACTION = 10087;
    private final String[] readAndWritePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,

    };
    private final String[] mediaPermissions = {
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
    };
    /**
     * 权限列表
     */
    public String[] permissions = null;
    private final Context context;

    public PermissionsUtil(Context context){
        this.context = context;
        virtualList.add("com.shanwan.virtual");
        virtualList.add("com.shanwan.zhushou");
        virtualList.add("com.upgadata.up7723");
        virtualList.add("com.upgadata.zhushou");
        virtualList.add("com.upgadata.bzvirtual");
        virtualList.add("com.sosomod.freegame");
        virtualList.add("com.sosomod.zhushou");
        virtualList.add("com.sosomod.space");
        System.out.println("设备: "+Build.VERSION.SDK_INT);
        System.out.println("项目: "+context.getApplicationInfo().targetSdkVersion);
        // From TIRAMISU on, the media read permissions are used in place of the storage pair. The
        // choice is made once, here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            permissions = mediaPermissions;
        }else {
            permissions = readAndWritePermissions;
    }
    }

    public boolean check(boolean enableManagerAllFile){
        // With all-files access in use, the runtime permissions are not consulted at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && enableManagerAllFile){
            System.out.println("检查额外存储管理权限: "+Environment.isExternalStorageManager());
            return Environment.isExternalStorageManager();
        }else {
            // Returns false at the first permission that is not granted, and true only when every
            // entry is granted.
            for (String permission:permissions){
                System.out.println("检查动态申请权限 : permission = "+permission+" ret = "+ActivityCompat.checkSelfPermission(context, permission));
                if (ActivityCompat.checkSelfPermission(context, permission)!= PackageManager.PERMISSION_GRANTED)return false;
            }
            return true;
        }
    }

    /**
     * 额外存储管理权限
     */
    boolean hasExternalStorageManager(){
        // On R and later only the all-files manager status counts. Below R the read/write pair is
        // checked even on devices where `permissions` holds something else.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager())return true;
        }else {
            for (String permission:readAndWritePermissions){
                if (ActivityCompat.checkSelfPermission(context, permission)!= PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 设备是否安卓R 或者 更高版本
     */
    boolean isAndroidR(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
    
    
    /*
      是否虚拟环境
     */
    public boolean isVirtualEnvironment(){
        try {
            boolean ret = false;
            // The application context's files directory reflects where the host actually placed
            // the app's data.
            Context context = this.context.getApplicationContext();
            String filePath =  context.getFilesDir().getAbsolutePath();
            Iterator<String> it = virtualList.iterator();
            while (it.hasNext()){
                String virtualValue = it.next();
                // Any listed package name appearing anywhere in the path marks the environment as
                // virtual, and the first match stops the loop.
                if (filePath.contains(virtualValue)){
                    ret = true;
                    break;
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is treated as virtual, which also makes jumpSettingsAction do nothing.
            return true;
        }
    }

    /**
     * 跳转权限设置界面
     */
    public void jumpSettingsAction(){
        // Below R, and also when all-files access is already granted, nothing is started and no
        // activity result will arrive.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (isVirtualEnvironment())return;
            if (!Environment.isExternalStorageManager()){
                try {
                    // If the all-files settings screen cannot be launched, the catch opens the
                    // app-details settings page instead. It uses the same request code, so
                    // onActivityResult handles both screens alike.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:"+context.getPackageName()));
                    ((Activity)context).startActivityForResult(intent, REQUEST_SETTINGS_ACTION);
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:"+context.getPackageName()));
                    ((Activity)context).startActivityForResult(intent, REQUEST_SETTINGS_ACTION);
                }
            }
        }
    }

    /**
     * 申请权限
     */
    public void request(boolean enableManagerAllFile){
        // Exceptions are printed and swallowed, so on failure no permission or activity result
        // callback follows.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && enableManagerAllFile){
                jumpSettingsAction();
            }else {
                ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_STORAGE_RESULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
