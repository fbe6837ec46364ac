/*
 * Restores save archives packed inside the app's own APK under assets/RestoreToGame, and reads the
 * restore settings from the manifest meta-data. findUserArchives scans the APK as a zip and keeps
 * entries lying under the internal, external_data, external_obb and sdcard subfolders. The first
 * has*Archive call caches that list in userArchives, and later calls reuse it. Every folder path
 * is built from getDirSelfMain, so changing userFileDirName moves all of them. The meta-data
 * getters return null when the manifest has no meta-data bundle, and startActivity needs the
 * context to be an Activity.
 */
package com.bz.simplesdk.restoretogame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *     通用工具
 */
public class CommonUtil {
    /*
       主体目录
     */
	private final static String userFileDirName = "assets"+File.separator+"RestoreToGame";
    /*
            二进制文件夹
     */
    private final static String binDirName = "bin";
    /*
        内部存储转储文件夹
     */
    private final static String internalDirName = "internal";
    /*
        外部存储转储文件夹
     */
    private final static String externalDataDirName = "external_data";
    /*
        app obb文件
     */
    private final static String externalObbDirName = "external_obb";
    /*
        存储卡文件夹
     */
    private final static String sdcardDirName = "sdcard";
    /*
        背景图片
     */
    private final static String backgroundFileName = "background.png";

    /**
     * Used for the package path, the package manager and, in startActivity, as the launching
     * Activity.
     */
    private final Context context ;

    public CommonUtil(Context context){
        this.context = context;
    }

    /*
        查找用户存档文件列表
     */
    private LinkedList<String> userArchives = null;
    /**
     * Walks every entry of the installed APK file. A name exactly equal to one of the four folder
     * paths is skipped, and any other name starting with one of them is kept. For example,
     * "assets/RestoreToGame/sdcard/save.dat" is kept because it starts with getDirSelfSdCard().
     * Zip entry names use "/", which is what File.separator is on Android. On any exception the
     * stack trace is printed and the list collected up to that point is returned.
     */
    private LinkedList<String> findUserArchives(){
        LinkedList<String> ret = new LinkedList<>();
        try {
            String filePath = context.getPackageResourcePath();
            ZipFile zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            String dirSelfExternalData = getDirSelfExternalData();
            String dirSelfExternalObb = getDirSelfExternalObb();
            String dirSelfInternal = getDirSelfInternal();
            String dirSelfSdCard = getDirSelfSdCard();
            while (e.hasMoreElements()){
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (name.equals(dirSelfExternalData))continue;
                if (name.equals(dirSelfExternalObb))continue;
                if (name.equals(dirSelfInternal))continue;
                if (name.equals(dirSelfSdCard))continue;
                if (name.startsWith(dirSelfExternalData))ret.add(name);
                if (name.startsWith(dirSelfExternalObb))ret.add(name);
                if (name.startsWith(dirSelfInternal))ret.add(name);
                if (name.startsWith(dirSelfSdCard))ret.add(name);
            }
            zipFile.close();
        } catch (Exception e) {
            System.out.println("查找用户存档文件列表: 异常");
            e.printStackTrace();
        }
        return ret;
    }

    /*
        获取清单数据
     */
    private Bundle getMetaData() throws Exception {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA).metaData;
    }

    /*
        启用版本对比
     */
    public Boolean enableVersionCompare() throws Exception {
        Boolean ret = null;
        Bundle data = getMetaData();
        // Bundle.getBoolean gives false when the key is absent, so null here means only that there
        // is no meta-data bundle at all.
        if (data!=null)ret = data.getBoolean("com.bz.simplesdk.restoretogame.enable_version_compare");
        return ret;
    }

    /*
            获取二进制文件夹
     */
    public String getDirBin(){
        return getDirSelfMain()+ File.separator+binDirName;
    }

    /*
        获取文件夹
     */
    public String getDirSelfExternalData(){return getDirSelfMain()+File.separator+externalDataDirName;}
    public String getDirSelfExternalObb(){return getDirSelfMain()+File.separator+externalObbDirName;}
    public String getDirSelfInternal() {
        return getDirSelfMain()+ File.separator+internalDirName;
    }
    public String getDirSelfMain() {
        return userFileDirName;
    }
    public String getDirSelfSdCard() {
        return getDirSelfMain()+ File.separator+sdcardDirName;
    }

    /*
        获取文件
     */
    public String getFileSelfBackground(){
        // The path is relative to the assets root, with no "assets" prefix, because the caller
        // opens it through AssetManager.open.
        return "RestoreToGame"+File.separator+binDirName+File.separator+backgroundFileName;
    }

    /*
        获取启动类
     */
    public String getSourceStartClass() throws Exception {
        Bundle data = getMetaData();
        // getString yields null both when the key is missing and when there is no bundle.
        if (data!=null)return data.getString("com.bz.simplesdk.restoretogame.source_start_class");
        return null;
    }

    /*
        获取目标启动数
     */
    public Integer getTargetStartCount() throws Exception {
        Bundle data = getMetaData();
        // getInt gives 0 for a missing key, while a missing bundle gives null.
        if (data!=null)return data.getInt("com.bz.simplesdk.restoretogame.target_start_count");
        return null;
    }

    /**
     * @return 获取版本号
     */
    public Integer getVersionCode() throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
    }

    /**
     * 是否有外部存储档案
     */
    public boolean hasExternalDataArchive() {
        // The APK is scanned once. If that scan failed and returned an empty list, the empty
        // result stays cached and is not retried.
        if (userArchives==null)userArchives = findUserArchives();
        for (String path:userArchives){
            // This is a prefix test on the full entry name, matching the same rule
            // findUserArchives used to collect it.
            if (path.startsWith(getDirSelfExternalData()))return true;
        }
        return false;
    }
    public boolean hasExternalObbArchive() {
        if (userArchives==null)userArchives = findUserArchives();
        for (String path:userArchives){
            if (path.startsWith(getDirSelfExternalObb()))return true;
        }
        return false;
    }
    /**
     * 是否拥有内部档案
     */
    public boolean hasInternalArchive() {
        if (userArchives==null)userArchives = findUserArchives();
        for (String path:userArchives){
            if (path.startsWith(getDirSelfInternal()))return true;
        }
        return false;
    }

    /**
     * 是否有存储卡档案
     */
    public boolean hasSdCardArchive(){
        if (userArchives==null)userArchives = findUserArchives();
        for (String path:userArchives){
            if (path.startsWith(getDirSelfSdCard()))return true;
        }
        return false;
    }

    /**
     * 是否有用户档案
     */
    public boolean hasUserArchive() {
        if (userArchives==null)userArchives = findUserArchives();
        // True as soon as any of the four subfolders contributed at least one entry.
        return !userArchives.isEmpty();
    }

    /**
     * 启动activity
     */
    public void startActivity(String activityName) throws Exception {
        // Throws ClassCastException when the util was built with a non-Activity context, and the
        // caller sees that as an Exception.
        Activity activity = (Activity) context;
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(),activityName);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // setFlags replaces any flags set earlier, so NEW_TASK is the only one on this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
