/*
 * Restores a game archive bundled inside the app's own APK into this device's storage, at most
 * once per app version, after the app has been launched a target number of times. The static entry
 * point bumps a persisted launch counter and clears the done flag when the installed version code
 * is newer than the stored one. It then restores only if the flag is unset, the count has reached
 * the target and an archive exists. Matching zip entries are copied under four local roots, and
 * success stores the version code and done flag through the shared preferences helper.
 */
package com.bz.simplesdk.restoretogame;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RestoreUtil {

    private final Context context;
    private final Handler handler;
    private final CommonUtil commonUtil;
    private final PermissionsUtil permissionsUtil;
    private final SharedUtil sharedUtil;

    public RestoreUtil(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.commonUtil = new CommonUtil(context);
        this.permissionsUtil = new PermissionsUtil(context);
        this.sharedUtil = new SharedUtil(context);
    }

    /**
     * Steps run in a fixed order: the count is raised before the target check, so the first launch
     * already counts as 1. The version reset runs before the done check so an upgrade can trigger
     * a fresh restore. The instance has no handler, so no progress messages are sent. Any
     * exception is printed and swallowed, so startup continues.
     */
    public static synchronized void staticRestore(Context context) {
        try {
            RestoreUtil restoreUtil = new RestoreUtil(context, null);

            // 添加一次启动次数
            restoreUtil.addStartCount();

            if (restoreUtil.isResetRestoreFinish()) {
                restoreUtil.resetRestoreFinish();
                System.out.println("重置恢复完成标志");
            }

            // 判断是否已恢复
            if (restoreUtil.isRestoreFinish()) {
                System.out.println("已经恢复完成: 走人");
                return;
            }

            // 判断是否命中
            if(!restoreUtil.isTargetStartCount()){
                System.out.println("没有命中次数: 走人");
                return;
            }

            // 判断存档是否存在
            if(!restoreUtil.hasArchive()){
                System.out.println("没有存档文件: 走人");
                return;
            }

            // 恢复存档
            if(restoreUtil.doRestore()){
                restoreUtil.tipsSuccess();
            }else {
                restoreUtil.tipsFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 加启动次数
    public void addStartCount() throws Exception {
        // Saturates at Integer.MAX_VALUE instead of wrapping to a negative count that would never
        // reach the target again.
        Integer startCount = sharedUtil.getStartCount();
        if(startCount < Integer.MAX_VALUE){
            startCount += 1;
        }
        sharedUtil.setStartCount(startCount);
    }

    // 判断权限是否授予
    public boolean checkPermission(){
        // Passes whether the archive has an SD card part, so the permission check can depend on
        // it.
        return permissionsUtil.check(commonUtil.hasSdCardArchive());
    }

    // 创建目录
    public void createDir(File file) {
        // Creates missing ancestors first, recursing up to the first existing one. The mkdir
        // results are ignored, so callers must check exists() afterwards.
        if (file.exists()) {
            return;
        }

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            createDir(parent);
        }

        file.mkdir();
    }

    // 执行创建目录
    private boolean createDirs(File file) {
        try {
            if (file.exists()) {
                return true;
            }

            // mkdirs can return false even when the directory ends up existing, so existence is
            // checked as well; the one-level recursive fallback runs only if it is still missing.
            if (file.mkdirs() && file.exists()) {
                return true;
            }
            System.out.println("使用 mkdirs 创建多级目录: 失败");

            this.createDir(file);
            if (file.exists()) {
                return true;
            }
            System.out.println("使用 mkdir 创建单级目录: 失败");

        } catch (Exception e) {
            System.out.println("创建目录异常: " + file.getAbsolutePath());
            e.printStackTrace();
        }
        System.out.println("创建目录失败: " + file.getAbsolutePath());
        return false;
    }

    private boolean doWriteFile(String destFilePath, InputStream inputStream) {
        try {
            File destFile = new File(destFilePath);
            File destParent = destFile.getParentFile();
            // A parent that cannot be created stops the write for this entry and reports failure
            // to doRestore.
            if (!this.createDirs(destParent)) {
                return false;
            }

            if (!fileWrite(destFile, inputStream)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean fileWrite(File destFile, InputStream inputStream) {
        int totalSize = 0;
        int writeSize = 0;
        FileOutputStream fileOutputStream = null;
        try {
            // available() is taken as the expected size and only feeds the progress messages; the
            // copy loop reads until end of stream regardless.
            totalSize = inputStream.available();

            fileOutputStream = new FileOutputStream(destFile);
            byte[] data = new byte[1024 * 1024];

            int count = 0;
            while ((count = inputStream.read(data)) > 0) {
                // Each 1 MiB chunk is flushed and reported, so listeners see progress after every
                // chunk.
                fileOutputStream.write(data, 0, count);
                fileOutputStream.flush();

                writeSize += count;
                this.restoreProgress(destFile, totalSize, writeSize);
            }

            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Reached only on failure: one last progress message carries the bytes written before the
        // error, e.g. 2097152 of a larger total.
        this.restoreProgress(destFile, totalSize, writeSize);
        return false;
    }

    private void restoreProgress(File destFile, int totalSize, int writeSize) {
        if (this.handler == null) {
            return;
        }
        try {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("file_name", destFile.getName());
            bundle.putInt("max_size", totalSize);
            bundle.putInt("finish_size", writeSize);
            message.setData(bundle);
            // Receivers identify progress updates by what == 200 and read file_name, max_size and
            // finish_size from the bundle.
            message.what = 200;
            this.handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 执行恢复
    public boolean doRestore() {
        ZipFile zipFile = null;
        try {
            // 以压缩文件流形式, 读取apk压缩文件
            String apkPath = context.getPackageResourcePath();
            zipFile = new ZipFile(apkPath);

            // 获取压缩文件内, 所有文件列表
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();

            // 获取克隆目录
            String archiveSelfExternalData = this.commonUtil.getDirSelfExternalData();
            String archiveSelfExternalObb = this.commonUtil.getDirSelfExternalObb();
            // The four archive prefixes are entry-name prefixes inside the APK zip; each maps to
            // one local root below.
            String archiveSelfInternal = this.commonUtil.getDirSelfInternal();
            String archiveSelfSdCard = this.commonUtil.getDirSelfSdCard();

            // 获取本机的克隆目录 (调用时系统会创建这些目录)
            context.getExternalFilesDir("");
            context.getObbDir();
            context.getFilesDir();

            // 获取本机的物理目录
            String localSelfExternalData = context.getExternalCacheDir().getParent();
            String localSelfExternalObb = context.getObbDir().getAbsolutePath();
            String localSelfInternal = context.getFilesDir().getParent();
            String localSelfSdCard = Environment.getExternalStorageDirectory().getPath();

            // 本机路径移除后缀/
            if (localSelfExternalData.endsWith(File.separator)) {
                localSelfExternalData = localSelfExternalData.substring(0, localSelfExternalData.length() - 1);
            }
            if (localSelfExternalObb.endsWith(File.separator)) {
                localSelfExternalObb = localSelfExternalObb.substring(0, localSelfExternalObb.length() - 1);
            }
            if (localSelfInternal.endsWith(File.separator)) {
                localSelfInternal = localSelfInternal.substring(0, localSelfInternal.length() - 1);
            }
            if (localSelfSdCard.endsWith(File.separator)) {
                localSelfSdCard = localSelfSdCard.substring(0, localSelfSdCard.length() - 1);
            }

            // 将目录中的文件写出
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                String filePath = zipEntry.getName();
                // An entry whose name equals a prefix is the prefix entry itself and has nothing
                // to copy.
                if (filePath.equals(archiveSelfExternalData)
                        || filePath.equals(archiveSelfExternalObb)
                        || filePath.equals(archiveSelfInternal)
                        || filePath.equals(archiveSelfSdCard)) {
                    continue;
                }

                String outFilePath = null;
                // These checks are not exclusive: if several prefixes match, the last one wins, so
                // the order of the four blocks matters.
                if (filePath.startsWith(archiveSelfExternalData)) {
                    outFilePath = filePath.replaceFirst(archiveSelfExternalData, localSelfExternalData);
                }
                if (filePath.startsWith(archiveSelfExternalObb)) {
                    outFilePath = filePath.replaceFirst(archiveSelfExternalObb, localSelfExternalObb);
                }
                if (filePath.startsWith(archiveSelfInternal)) {
                    outFilePath = filePath.replaceFirst(archiveSelfInternal, localSelfInternal);
                }
                if (filePath.startsWith(archiveSelfSdCard)) {
                    outFilePath = filePath.replaceFirst(archiveSelfSdCard, localSelfSdCard);
                }
                // Entries outside every prefix, such as the APK's own code and resources, are
                // skipped.
                if (outFilePath == null) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    if (!this.createDirs(new File(outFilePath))) {
                        // A directory that cannot be created is skipped, while a failed file write
                        // aborts the whole restore without setting the done flag.
                        continue;
                    }
                } else {
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    boolean isSuccess = this.doWriteFile(outFilePath, inputStream);
                    inputStream.close();
                    if (!isSuccess) {
                        return false;
                    }
                }
            }

            zipFile.close();

            // Reached only after every entry is processed, so a partial restore is tried again on
            // the next qualifying launch.
            this.setRestoreFinish();
            System.out.println("恢复成功, 保存状态");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Also runs after the close on the success path; a second close of a Closeable has
                // no effect.
                if (zipFile != null) zipFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // 获取工程类
    public CommonUtil getCommonUtil() {
        return commonUtil;
    }

    // 获取许可类
    public PermissionsUtil getPermissionsUtil() {
        return permissionsUtil;
    }

    // 判断存档是否存在
    public boolean hasArchive() throws Exception {
        return this.commonUtil.hasUserArchive();
    }

    // 判断是否应该重置恢复标志
    public boolean isResetRestoreFinish() throws Exception {
        // A null setting is treated as an error and throws, which staticRestore catches, ending
        // that launch's restore attempt.
        Boolean isCompare = this.commonUtil.enableVersionCompare();
        if (isCompare == null) {
            throw new RuntimeException("获取版本对比标志失败");
        }
        if (!isCompare) {
            return false;
        }

        Integer currCode = this.commonUtil.getVersionCode();
        Integer sharedCode = this.sharedUtil.getVersionCode();

        // Nothing stored means no restore has finished yet, so there is no flag to reset.
        if (sharedCode == null) {
            return false;
        }

        // Only a strictly newer install resets: stored 3 and current 4 give true, equal codes give
        // false.
        return currCode > sharedCode;
    }

    // 判断是否已经恢复完成
    public boolean isRestoreFinish() throws Exception {
        return sharedUtil.getRestoreFlag();
    }

    // 判断启动次数是达到目标次数
    public boolean isTargetStartCount() throws Exception {
        Integer startCount = sharedUtil.getStartCount();
        Integer targetCount = commonUtil.getTargetStartCount();
        // With target 2, the first launch stores 1 and is skipped, and every later launch from the
        // second on passes this check.
        return startCount >= targetCount;
    }

    // 请求许可
    public void requestPermission() {
        permissionsUtil.request(commonUtil.hasSdCardArchive());
    }

    // 重置恢复完成
    public void resetRestoreFinish() throws Exception {
        sharedUtil.setRestoreFlag(false);
    }

    // 设置恢复完成
    public void setRestoreFinish() throws Exception {
        // The version code is saved with the flag so that isResetRestoreFinish can compare it
        // after an upgrade.
        Integer currCode = commonUtil.getVersionCode();
        if (currCode == null) {
            throw new RuntimeException("获得版本号失败");
        }

        sharedUtil.setVersionCode(currCode);
        sharedUtil.setRestoreFlag(true);
    }

    // 减启动次数
    public void subStartCount() throws Exception {
        int startCount = sharedUtil.getStartCount();
        // Mirrors addStartCount, stopping at Integer.MIN_VALUE instead of wrapping.
        if(startCount > Integer.MIN_VALUE){
            startCount -= 1;
        }
        sharedUtil.setStartCount(startCount);
    }

    public void tipsFailed() {
        Toast.makeText(this.context, "游戏存档恢复失败 !!!", Toast.LENGTH_LONG).show();
    }

    public void tipsPermission() {
        Toast.makeText(this.context, "请授予存储管理权限才能正常玩游戏~", Toast.LENGTH_SHORT).show();
    }

    public void tipsSuccess() {
        Toast.makeText(this.context, "游戏存档恢复成功 !!!", Toast.LENGTH_LONG).show();
    }

}
