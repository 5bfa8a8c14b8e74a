/*
 * Downloads the app package from the server into the app's downloads folder on a worker thread and
 * shows progress in a custom-view notification. onStartCommand sets the target file and the
 * notification before starting the thread, because the thread writes to updateFile and redraws
 * through contentView, builder and notificationManager. When the download ends or throws, the
 * thread posts one message to a main-looper handler. The handler replaces the notification under
 * the same id with a finished or failed one and stops the service.
 */
package com.mp.vago.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.mp.vago.R;
import com.mp.vago.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new package on a thread with a progress notification, then turns the notification
 * into the offer to install it and stops itself.
 */
public class UpdateService extends Service {
	/**
	 * The worker thread only ever puts these two values in Message.what; the handler treats
	 * anything other than DOWN_OK as a failure.
	 */
	private static final int DOWN_OK = 1;
	private static final int DOWN_ERROR = 0;
	/**
	 * The progress notification and the final one share this id, so each notify replaces the
	 * previous one instead of adding a second.
	 */
	private static final int NOTIFICATION_ID = 0;
	private static final String CHANNEL_ID = "vago_update";

	/**
	 * Used both as the channel name and as the notification title; it comes from the start
	 * intent's "app_name" extra.
	 */
	private String app_name = "";
	private File updateFile;
	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private RemoteViews contentView;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		app_name = intent.getStringExtra("app_name");
		File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		folder.mkdirs();
		// The file name is fixed and the stream later opens with append false, so each download
		// overwrites the previous package.
		updateFile = new File(folder, "vago.apk");
		createNotification();
		createThread();
		// If the process is killed mid-download, the system does not restart the service, so an
		// interrupted download is not resumed.
		return START_NOT_STICKY;
	}

	/**
	 * 下载进度的通知栏
	 */
	private void createNotification() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, app_name, NotificationManager.IMPORTANCE_LOW);
		notificationManager.createNotificationChannel(channel);
		contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		contentView.setTextViewText(R.id.notificationTitle, app_name + "正在下载");
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		// A maximum of 100 lets the bar take the plain percentage computed in downloadUpdateFile.
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		// Kept in a field so the download thread can rebuild from it after each contentView
		// change; ongoing stops the user from swiping it away while downloading.
		builder = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.notification)
				.setTicker("开始下载")
				.setOngoing(true)
				.setCustomContentView(contentView);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Bound to the main looper so the final notification and stopSelf run on the main thread,
	 * although the message is sent from the download thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A new builder without the custom view and without ongoing, so the final notification
			// can be dismissed, and auto-cancel clears it when tapped.
			Notification.Builder done = new Notification.Builder(UpdateService.this, CHANNEL_ID)
					.setSmallIcon(R.drawable.notification)
					.setContentTitle(app_name)
					.setAutoCancel(true);
			if (msg.what == DOWN_OK) {
				// 点击通知安装新版本
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
				// Required because the install activity is started from a notification rather than
				// from an existing task.
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				done.setContentText("下载完成，点击安装").setContentIntent(pendingIntent);
			} else {
				done.setContentText("下载失败");
			}
			notificationManager.notify(NOTIFICATION_ID, done.build());
			stopSelf();
		}
	};

	/**
	 * 在线程中下载安装包
	 */
	private void createThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// obtainMessage ties the message to this handler, so sendMessage below delivers it
				// to handleMessage.
				Message message = handler.obtainMessage();
				try {
					downloadUpdateFile(CommonUtil.SERVER_IP + "api/appversion/vago.apk");
					message.what = DOWN_OK;
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception ends as DOWN_ERROR, including the non-200 response that
					// downloadUpdateFile turns into an exception.
					message.what = DOWN_ERROR;
				}
				handler.sendMessage(message);
			}
		}).start();
	}

	private void downloadUpdateFile(String downloadUrl) throws Exception {
		int downloadCount = 0;
		long totalSize;
		long downloaded = 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		// A connect or read timeout throws, and createThread reports it as a failed download.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new Exception("fail!");
		}
		// getContentLength gives -1 when the server sends no length; the totalSize > 0 check then
		// skips every progress redraw.
		totalSize = conn.getContentLength();
		InputStream is = conn.getInputStream();
		FileOutputStream fos = new FileOutputStream(updateFile, false);
		try {
			byte[] buffer = new byte[4096];
			int readsize;
			while ((readsize = is.read(buffer)) != -1) {
				fos.write(buffer, 0, readsize);
				downloaded += readsize;
				// The notification is redrawn at every further 5 percent, not on every read.
				if (totalSize > 0 && (int) (downloaded * 100 / totalSize) >= downloadCount + 5) {
					// Example: with 1,000,000 bytes, reaching 52,000 gives 5 >= 0 + 5, so
					// downloadCount becomes 5 and the next redraw waits for 10. A read that jumps
					// from 4 to 11 sets it to 11, so the next threshold is 16. Multiplying in long
					// keeps downloaded * 100 from overflowing.
					downloadCount = (int) (downloaded * 100 / totalSize);
					contentView.setTextViewText(R.id.notificationPercent, downloadCount + "%");
					contentView.setProgressBar(R.id.notificationProgress, 100, downloadCount, false);
					// Building again from the same builder picks up the changed contentView.
					notificationManager.notify(NOTIFICATION_ID, builder.build());
				}
			}
		} finally {
			// The file, the input stream and the connection are closed even when a read or write
			// throws, and the exception still reaches run().
			fos.close();
			is.close();
			conn.disconnect();
		}
	}
}
