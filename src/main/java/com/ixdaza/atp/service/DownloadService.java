/*
 * Downloads the new app package in the background and shows its progress in one custom
 * notification. onCreate builds the notification and starts a worker thread, which hands the
 * handler to HttpDownloader.download. The handler turns message codes into notification updates on
 * the thread that created it, so the worker never touches the notification directly. When the
 * download finishes, an .apk file gets a tap-to-install action.
 */
package com.ixdaza.atp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpDownloader;

import java.io.File;

/**
 * 新版本下载程序
 *
 */
public class DownloadService extends Service {
    /**
     * Set by the worker thread and read when the completion message arrives, to find the saved
     * file.
     */
    private HttpDownloader downloader;
    private Notification mNotification = null;
    private NotificationManager mNotifyManager = null;
    /**
     * Total length taken from the first message and used as both the progress maximum and the
     * percentage base; it stays 0 until then.
     */
    int downPbMaxLength = 0;
    /**
     * Created during field setup, so it is bound to the looper of the thread that constructs the
     * service, and its updates run there rather than on the download thread.
     */
    private Handler handler = new Handler() {
            public void handleMessage(Message msg) {

                    Intent intent = new Intent();
                    // Every message first resets the tap action to an empty intent; only the
                    // completion case for an .apk replaces it with the install intent.
                    mNotification.contentIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, 0);

                    switch (msg.what) {
                    case 0:
                	    downPbMaxLength = msg.arg1;
                            mNotification.contentView.setProgressBar(R.id.down_pb,downPbMaxLength, 0,false);
                            mNotifyManager.notify(198501204, mNotification);
                            break;
                    case 1:
                            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                            // Percent is arg1 * 100 / max in long arithmetic so large byte counts
                            // cannot overflow int, e.g. 512000 of 2048000 gives 25; a max of 0
                            // shows 0%.
                            mNotification.contentView.setTextViewText(R.id.down_tv,"新版网球大师赛下载中(" + (downPbMaxLength > 0 ? (int) (msg.arg1 * 100L / downPbMaxLength) : 0) + "%)");
                            mNotification.contentView.setProgressBar(R.id.down_pb,downPbMaxLength,msg.arg1,false);
                            mNotifyManager.notify(198501204,mNotification);
                            break;
                    case 2:
                            mNotification.contentView.setTextViewText(R.id.down_tv, "下载完成,点击安装!");
                            mNotification.contentView.setProgressBar(R.id.down_pb,downPbMaxLength,downPbMaxLength,false);

                            // Only a saved path ending in apk gets the install action and the
                            // final notify.
                            if (downloader.getSavedPath().endsWith("apk")) {
                                    Uri uri = Uri.fromFile(new File(downloader.getSavedPath()));
                                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                    installIntent.setDataAndType(uri,"application/vnd.android.package-archive");
                                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                    mNotification.contentIntent = PendingIntent.getActivity(DownloadService.this, 0, installIntent, 0);
                                    mNotifyManager.notify(198501204, mNotification);
                            }
                            break;
                    case -1:
                            mNotification.contentView.setTextViewText(R.id.down_tv, "新版网球大师赛下载异常，请检查网络是否正常");
                            mNotifyManager.notify(198501204, mNotification);
                            break;
                    }
            }
    };

    @Override
    public IBinder onBind(Intent intent) {
            // Returning null means the service can only be started, not bound.
            return null;
    }

    @Override
    public void onCreate() {
            super.onCreate();

            mNotification = new Notification();
            mNotification.icon = R.drawable.sml_icon;
            mNotification.tickerText = "下载新版网球大师赛客户端";
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotification.contentView = new RemoteViews(getPackageName(),R.layout.download_notify); // 这里加载的是自定义的layout界面
            mNotification.contentView.setProgressBar(R.id.down_pb, 100, 0, false);
            // The download runs off the main thread, so onCreate returns right away.
            new Thread(new downloadRunable()).start();
    }

    @Override
    public void onDestroy() {
            super.onDestroy();
    }

    class downloadRunable implements Runnable {
             public void run() {
                    downloader = new HttpDownloader();
                    downloader.download(Global.getInstance().getNewApkUrl(),null,handler);
            }
    }
}
