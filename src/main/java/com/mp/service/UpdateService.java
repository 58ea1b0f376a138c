/*
 * Downloads the app's new APK on a background thread while showing progress in a notification,
 * then opens the installer. onStartCommand reads the display name, posts an ongoing progress
 * notification built from a custom RemoteViews and starts DownloadRunnable. That thread streams
 * the file through downloadUpdateFile, which updates the same RemoteViews and re-posts under the
 * shared NOTIFICATION_ID, then sends DOWNLOAD_COMPLETE or DOWNLOAD_FAIL to updateHandler. The
 * handler replaces the progress notification with a finished or failed one and stops the service.
 * contentView, builder and notificationManager are shared with the download thread, so
 * onStartCommand sets them before starting it.
 */
package com.mp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新服务：下载新版本 APK（CommonUtil.SERVER_APK），在通知栏显示下载进度，
 * 下载完成后打开安装界面，通知栏也可点击安装。启动时带 extra "app_name"。
 */
public class UpdateService extends Service {
	/**
	 * One id for the progress, done and failed notifications, so each replaces the previous one.
	 */
	private static final int NOTIFICATION_ID = 0x1001;
	private static final String CHANNEL_ID = "update";
	private static final int DOWNLOAD_COMPLETE = 1;
	private static final int DOWNLOAD_FAIL = 2;

	/**
	 * Used as notification title and channel name; stays empty when the start intent has no
	 * "app_name" extra.
	 */
	private String app_name = "";
	private File updateFile;
	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private RemoteViews contentView;

	/**
	 * Created while the service is constructed, which happens on the main thread, so handleMessage
	 * runs there and may start activities and post notifications.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile(updateFile),
						"application/vnd.android.package-archive");
				// Needed because the installer is started from a service context, not from an
				// activity.
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(UpdateService.this, 0,
						installIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// A fresh builder drops the custom progress layout, so the final notification uses
				// the standard title and text.
				builder = newBuilder();
				builder.setContentTitle(app_name).setContentText("下载完成，点击安装")
						.setContentIntent(pendingIntent).setAutoCancel(true);
				notificationManager.notify(NOTIFICATION_ID, builder.build());
				startActivity(installIntent);
				stopSelf();
				break;
			case DOWNLOAD_FAIL:
				builder = newBuilder();
				builder.setContentTitle(app_name).setContentText("下载失败").setAutoCancel(true);
				notificationManager.notify(NOTIFICATION_ID, builder.build());
				stopSelf();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("app_name") != null) {
			app_name = intent.getStringExtra("app_name");
		}
		// Fixed path under external storage; each download overwrites whatever file is already
		// there.
		updateFile = new File(Environment.getExternalStorageDirectory() + CommonUtil.CREATE_APK);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification is only shown through a registered channel, so the channel is
		// created before the first notify.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					app_name, NotificationManager.IMPORTANCE_LOW));
		}
		contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		contentView.setTextViewText(R.id.notificationTitle, app_name + " 正在下载");
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		// The bar runs from 0 to 100, matching the percent computed in downloadUpdateFile.
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		builder = newBuilder();
		builder.setContent(contentView).setOngoing(true);
		notificationManager.notify(NOTIFICATION_ID, builder.build());

		new Thread(new DownloadRunnable()).start();
		// If the process is killed the system does not restart the service, so an interrupted
		// download is not resumed.
		return START_NOT_STICKY;
	}

	private Notification.Builder newBuilder() {
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= 26) {
			b = new Notification.Builder(this, CHANNEL_ID);
		} else {
			b = new Notification.Builder(this);
		}
		b.setSmallIcon(R.drawable.notification).setWhen(System.currentTimeMillis());
		return b;
	}

	class DownloadRunnable implements Runnable {
		@Override
		public void run() {
			Message message = updateHandler.obtainMessage();
			try {
				// Creates the target folder so FileOutputStream can open the file.
				if (!updateFile.getParentFile().exists()) {
					updateFile.getParentFile().mkdirs();
				}
				downloadUpdateFile(CommonUtil.SERVER_APK, updateFile);
				message.what = DOWNLOAD_COMPLETE;
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
			}
			// Hands the result to the main thread, where the install step and stopSelf run.
			updateHandler.sendMessage(message);
		}
	}

	/**
	 * 下载文件，每增加 5% 刷新一次通知栏进度
	 */
	private void downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
		int totalSize = 0;
		int downloadCount = 0;
		int lastPercent = 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// Timeouts in milliseconds: 10 s to connect, 20 s without data while reading.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("fail!");
			}
			// Is -1 when the server sends no length; the loop then still writes the file but never
			// updates the progress.
			totalSize = conn.getContentLength();
			is = conn.getInputStream();
			fos = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				downloadCount += readsize;
				if (totalSize > 0) {
					// The long cast keeps downloadCount * 100 from overflowing int once more than
					// about 21 MB have arrived. Example: 1,000,000 of 4,000,000 bytes gives 25.
					int percent = (int) ((long) downloadCount * 100 / totalSize);
					// Updates only every 5 points or at 100, limiting notification posts; the step
					// is measured from the last shown value, so 3 then 8 also updates.
					if (percent - lastPercent >= 5 || percent == 100) {
						lastPercent = percent;
						contentView.setTextViewText(R.id.notificationPercent, percent + "%");
						contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
						// Building again from the kept builder carries the changed RemoteViews
						// into the new notification.
						notificationManager.notify(NOTIFICATION_ID, builder.build());
					}
				}
			}
		} finally {
			// Closed in finally so a failed read still releases the file and connection before the
			// exception reaches DownloadRunnable.
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
			conn.disconnect();
		}
	}
}
