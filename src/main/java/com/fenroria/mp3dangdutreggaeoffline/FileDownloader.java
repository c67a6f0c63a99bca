/*
 * Downloads one URI per queued intent to a file path on the IntentService worker thread. Each
 * stage is announced with a local broadcast that carries the request's extras: DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Cancel intents are examined earlier, in onStartCommand
 * on the main thread, where they raise flags that the worker and its DownloadProgressReporter
 * read. downloadFile resolves the target file, holds a Wi-Fi lock and passes the transfer to
 * FileDownloadTask. Meanwhile the reporter spaces out progress broadcasts and returns the cancel
 * state on each call.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set in onCreate; every broadcast from this service goes through it, so the messages stay
	 * inside this app's process.
	 */
	LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Raising both flags means the reporter's next onProgress call returns true for a transfer
		// still running on the worker.
		cancelled = true;
		if (progressReporter != null) progressReporter.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Volatile because onStartCommand and onDestroy write it on the main thread, while
	 * onHandleIntent reads it on the worker thread.
	 */
	private volatile boolean cancelled = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A stamped cancel applies only to a download started at the same time or earlier.
				// With a current timestamp of 1000, a cancel stamped 900 is ignored, while one
				// stamped 1000 or 1200 is accepted. A zero on either side skips the check.
				boolean timestampOk =
						timestamp == 0L || this.timestamp == 0L ||
						timestamp >= this.timestamp;
				// A cancel with no URI stops whatever download is current, and an empty URI never
				// matches. Otherwise the cancel must name the current fromUri.
				if (uri == null ||
						(uri.length() > 0 && uri.equals(fromUri) && timestampOk)) {
					cancelled = true;
					if (progressReporter != null) progressReporter.cancelled = true;
					// Broadcasts the URI of the current download, not the one in the cancel
					// intent, which may be null.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, including a cancel, is handed on to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Both describe the download the worker is on, and they are volatile so that onStartCommand on
	 * the main thread can compare a cancel against them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; its queued intent has nothing to download.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri,
					getString(R.string.error_invalid_parameters),
					intent);
			return;
		}
		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked after the transfer returns, so a cancel that arrived mid-download ends in
		// CANCELLED rather than DOWNLOADED even when a file came back.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A null file here means downloadFile has already broadcast an ERROR, so nothing more is
		// sent.
		if (file != null) {
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(BROADCAST_DOWNLOADED);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) downloadedIntent.putExtras(intent.getExtras());
			downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
			localBroadcastManager.sendBroadcast(downloadedIntent);
		}
	}
	
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File result = null;
		if (fromUri != null && toPath != null) {
			File file = new File(toPath);
			// A directory destination gets a file name guessed from the URL by
			// URLUtil.guessFileName, and the file is placed inside that directory.
			if (file.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				file = new File(file, filename);
			}
			// With overwrite off, an existing file is returned untouched; the caller still
			// announces it as DOWNLOADED, but no DOWNLOADING broadcast precedes it.
			if (!overwrite && file.exists()) return file;
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference counted, so the one release in finally frees the lock
					// outright.
					wifiLock.setReferenceCounted(false);
					try {
						// If acquire throws UnsupportedOperationException, the download still goes
						// ahead without the lock.
						wifiLock.acquire();
					} catch (UnsupportedOperationException ex) {
						ex.printStackTrace();
					}
				}
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction(BROADCAST_DOWNLOADING);
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) downloadingIntent.putExtras(originalIntent.getExtras());
				downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadingIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
				localBroadcastManager.sendBroadcast(downloadingIntent);
				// A new reporter is made for each download and kept in a field so that
				// onStartCommand and onDestroy can mark it cancelled.
				progressReporter = new DownloadProgressReporter(fromUri, new Intent(originalIntent));
				FileDownloadTask.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
				result = file;
			} catch (IOException ex) {
				ex.printStackTrace();
				broadcastError(fromUri, ex.getMessage(), originalIntent);
			} finally {
				if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
			}
		}
		return result;
	}

	/**
	 * Callback given to FileDownloadTask. It records the total size and sets how many bytes pass
	 * between progress calls. On each call it broadcasts PROGRESS unless a cancel has been raised.
	 */
	private final class DownloadProgressReporter implements FileDownloadTask.DownloadCallback {
		boolean cancelled;

		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;

		DownloadProgressReporter(String fromUri, Intent originalIntent) {
			super();
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getProgressStep() {
			// The step is 5% of the total but never less than 2 MiB. A 100 MiB file gives
			// 5,242,880 bytes. A 10 MiB file gives 524,288, which is raised to 2,097,152, and a
			// total of 0 also gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long bytesRead) {
			// Once cancelled, no more PROGRESS broadcasts go out and the method returns true,
			// telling the caller a stop was requested.
			if (!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction(BROADCAST_PROGRESS);
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) progressIntent.putExtras(originalIntent.getExtras());
				progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
				progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
				progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				localBroadcastManager.sendBroadcast(progressIntent);
			}
			return cancelled;
		}
	}

	DownloadProgressReporter progressReporter;

	/**
	 * Like the other broadcasts, it copies the request's extras first and then sets
	 * EXTRA_FROM_URI, so receivers can match it to their request.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(BROADCAST_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) cancelledIntent.putExtras(originalIntent.getExtras());
		cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) errorIntent.putExtras(originalIntent.getExtras());
		errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The only action that onStartCommand and onHandleIntent treat specially; an intent with any
	 * other action is handled as a download request.
	 */
	public static final String ACTION_CANCEL = "com.fenroria.mp3dangdutreggaeoffline.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_FROM_URI = "com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.fenroria.mp3dangdutreggaeoffline.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fenroria.mp3dangdutreggaeoffline.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.fenroria.mp3dangdutreggaeoffline.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.fenroria.mp3dangdutreggaeoffline.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.fenroria.mp3dangdutreggaeoffline.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.fenroria.mp3dangdutreggaeoffline.extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = "com.fenroria.mp3dangdutreggaeoffline.extra.TIMESTAMP";
}
