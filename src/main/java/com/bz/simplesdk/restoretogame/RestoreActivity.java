/*
 * Entry activity that restores packaged saves and then hands over to the game's start activity.
 * onCreate goes full screen, creates the RestoreUtil and progress dialog, counts the start, draws
 * the background, and then runs doRestoreWork's chain of checks. The copy runs on a worker thread,
 * and every UI change comes back through handler messages: 99 for success, 100 to go to the game,
 * 101 for the failure tip and 200 for a progress update. Permission outcomes re-enter
 * doRestoreWork from onRequestPermissionsResult or onActivityResult. init must run first because
 * every other method dereferences restoreUtil.
 */
package com.bz.simplesdk.restoretogame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.widget.RelativeLayout;

/**
 * 转储activity
 */
public class RestoreActivity extends Activity {
    private RestoreUtil restoreUtil = null;
    private ProgressDialog progressDialog = null;
    /**
     * Created on the main thread while the activity is constructed, so messages posted from the
     * worker thread are handled on the UI thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle data ;
            switch (msg.what){
                case 99:
                    // On success the tip is shown and the dialog closed before moving on to the
                    // game.
                    restoreUtil.tipsSuccess();
                    progressDialog.dismiss();
                    nextActivity();
                    break;
                case 100:
                    nextActivity();
                    break;
                case 101:
                    // Failure only shows the tip; the activity stays here and does not move on to
                    // the game.
                    restoreUtil.tipsFailed();
                    break;
                case 200:
                    data = msg.getData();
                    // The bundle carries max_size, file_name and finish_size, and the dialog is
                    // reconfigured and shown again on every update.
                    progressDialog.setMax(data.getInt("max_size"));
                    progressDialog.setTitle(data.getString("file_name"));
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(data.getInt("finish_size"));
                    progressDialog.show();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private void doRestoreWork(){
        try {

            // The reset check runs first so that a reset clears the finished flag before
            // isRestoreFinish reads it.
            if (restoreUtil.isResetRestoreFinish()){
                restoreUtil.resetRestoreFinish();
                System.out.println("重置恢复完成标志");
            }

            if (restoreUtil.isRestoreFinish()){
                // Each early exit posts 100 with a 50 ms delay, which launches the game activity.
                handler.sendEmptyMessageDelayed(100,50);
                System.out.println("已经恢复完成: 走人");
                return;
            }

            if (!restoreUtil.isTargetStartCount()){
                handler.sendEmptyMessageDelayed(100,50);
                System.out.println("没有命中次数: 走人");
                return;
            }
            if (!restoreUtil.hasArchive()){
                handler.sendEmptyMessageDelayed(100,50);
                System.out.println("没有存档文件: 走人");
                return;
            }
            if (!restoreUtil.checkPermission()){
                // Returns without restoring; the permission callback calls doRestoreWork again
                // once access is settled.
                restoreUtil.requestPermission();
                System.out.println("没有读写权限: 申请");
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("满足以上条件: 释放");
                    if (restoreUtil.doRestore()){
                        handler.sendEmptyMessageDelayed(99,50);
                    }else {
                        handler.sendEmptyMessageDelayed(101,50);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            // Sent with no delay so the failure tip shows at once.
            handler.sendEmptyMessage(101);
        }
    }

    private void init() throws Exception {
        if (progressDialog == null)progressDialog = new ProgressDialog(this);
        if (restoreUtil==null)restoreUtil = new RestoreUtil(this,handler);
        // Runs on every onCreate, before doRestoreWork tests the start count.
        restoreUtil.addStartCount();
    }

    private void nextActivity(){
        try {
            String className = restoreUtil.getCommonUtil().getSourceStartClass();
            // finish() is reached only if the launch did not throw; otherwise this activity stays
            // open.
            restoreUtil.getCommonUtil().startActivity(className);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBackground(){
        try {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            // A missing or unreadable background asset is only printed, leaving the screen without
            // a background.
            relativeLayout.setBackground(Drawable.createFromStream(getAssets().open(restoreUtil.getCommonUtil().getFileSelfBackground()),"background.png"));
            addContentView(relativeLayout,params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The settings screen returns no grant result, so access is re-checked directly and
        // resultCode is ignored.
        if (requestCode==restoreUtil.getPermissionsUtil().REQUEST_SETTINGS_ACTION){
            if (restoreUtil.checkPermission()){
                doRestoreWork();
            }else {
                restoreUtil.tipsPermission();
                // With all-files access in use, this opens the settings screen again, so the user
                // is sent back until access is granted.
                restoreUtil.requestPermission();
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            UIUtil.fullShow(this);
            init();
            setBackground();
            doRestoreWork();
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode==restoreUtil.getPermissionsUtil().REQUEST_STORAGE_RESULT){
            // The loop stops at the first denied entry; any entry not denied is logged and
            // skipped.
            for (int i = 0 ;i<permissions.length;++i){

                // The first denial asks again and stops; one with don't-ask-again set shows the tip
                // and goes to the game. The restore continues only when every permission is granted.
                if (grantResults[i]==PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        restoreUtil.tipsPermission();
                        handler.sendEmptyMessageDelayed(100,50);
                        return;
                    }
                    restoreUtil.requestPermission();
                    return;
                }
                System.out.println(permissions[i]+": "+grantResults[i]);
            }
            // Reached only when no entry was denied.
            doRestoreWork();
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
