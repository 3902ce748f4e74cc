/*
 * Downloads one file per request on the IntentService worker thread and reports each stage as a
 * local broadcast. onHandleIntent reads the request extras, and downloadFile resolves the target
 * file, holds a WiFi lock, announces DOWNLOADING and hands the transfer to StreamDownloader with a
 * ProgressReporter. Cancel requests arrive through onStartCommand on the main thread, which sets
 * volatile flags that the worker reads. The match uses the current download's fromUri and
 * timestamp. onCreate must run first, because every broadcast uses localBroadcastManager.
 */
package com.dalrinor.ringtonemotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

	/**
	 * Set by onStartCommand or onDestroy on the main thread and read by the worker once
	 * downloadFile returns, so it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Together with fromUri, identifies the download in progress so that onStartCommand can match
	 * cancel requests against it.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	LocalBroadcastManager localBroadcastManager;
    /**
     * A new instance is created for each download, and the cancel paths flip its own flag so the
     * running transfer sees the cancellation.
     */
    ProgressReporter progressReporter;


	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the saved file, or the existing file when overwrite is false. Returns null for null
	 * arguments or after an IOException, in which case an ERROR broadcast has already gone out. A
	 * directory toPath gets a filename guessed from the URI, so "/sdcard/Ringtones" with
	 * ".../tone.mp3" becomes "/sdcard/Ringtones/tone.mp3".
	 */
	private File downloadFile(String fromUri, String toPath, String acceptanceHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent inputIntent) {
		if (fromUri == null || toPath == null)
			return null;
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}

		// An existing file is returned without any DOWNLOADING broadcast.
		if (!overwrite && toFile.exists())
			return toFile;

		// retrieve the WiFi lock service
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
			try {
                // lock the wifi
                if (lock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock however many acquires happened.
                    lock.setReferenceCounted(false);

                    // an UnsupportedOperationException from acquiring the lock is only logged
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

				String toAbsolutePath = toFile.getAbsolutePath();
				Intent beginningIntent = new Intent();
				beginningIntent.setAction("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.DOWNLOADING");
				beginningIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The request's extras are copied first, so the FROM_URI and TO_PATH values put
				// afterwards replace any same-named keys.
				if (inputIntent != null)
					beginningIntent.putExtras(inputIntent.getExtras());

				beginningIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", fromUri);
				beginningIntent.putExtra("com.dalrinor.ringtonemotorola.extra.TO_PATH", toAbsolutePath);

				localBroadcastManager.sendBroadcast(beginningIntent);

                // Stored in the field before the transfer starts, so a cancel arriving
                // mid-download can reach this reporter.
                progressReporter = new ProgressReporter(fromUri, new Intent(inputIntent));

				StreamDownloader.download(fromUri, toFile, acceptanceHeader, unacceptableMimeTypes, progressReporter);
			} catch (IOException e) {
				e.printStackTrace();
				// Returning null after the ERROR broadcast keeps onHandleIntent from also sending
				// DOWNLOADED.
				broadcastError(fromUri, e.getMessage(), inputIntent);
				return null;
			}
		} finally {
			// ensure the wifi lock is released if it is held
			if (lock != null && lock.isHeld())
				lock.release();
		}

		return toFile;
	}

	private void broadcastError(String fromUri, String errorMessage, Intent inputIntent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (inputIntent != null)
			errorIntent.putExtras(inputIntent.getExtras());

		errorIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE", errorMessage);

		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastCancelled(String fromUri, Intent inputIntent) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (inputIntent != null)
			cancelledIntent.putExtras(inputIntent.getExtras());

		cancelledIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", fromUri);

		localBroadcastManager.sendBroadcast(cancelledIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Marks both flags so that a transfer still running on the worker thread stops reporting
        // and returns.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Written to the shared fields before the download starts, so onStartCommand can compare
        // incoming cancel requests with them.
        fromUri = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dalrinor.ringtonemotorola.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.TO_PATH");
		String acceptanceHeader = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.ACCEPT_HEADER");
		Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalrinor.ringtonemotorola.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is absent, an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra("com.dalrinor.ringtonemotorola.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File savedFile = downloadFile(fromUri, toPath, acceptanceHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked after the transfer returns and takes precedence over DOWNLOADED,
		// even if a file was saved.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (savedFile != null) {
			// broadcast the download completed intent
			String absolutePath = savedFile.getAbsolutePath();
			Intent endingIntent = new Intent();
			endingIntent.setAction("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.DOWNLOADED");
			endingIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (intent != null)
				endingIntent.putExtras(intent.getExtras());

			endingIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", fromUri);
			endingIntent.putExtra("com.dalrinor.ringtonemotorola.extra.TO_PATH", absolutePath);

			localBroadcastManager.sendBroadcast(endingIntent);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel request reach the
	 * download already running. A null FROM_URI cancels whatever is running. Otherwise the URI
	 * must be non-empty and equal to the current one, and the timestamps must pass. For example,
	 * with the current download at 500, a cancel at 400 is ignored and a cancel at 600 is
	 * honoured, while 0 on either side always passes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for cancel intent
		if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.dalrinor.ringtonemotorola.FileDownloader.action.CANCEL")) {
                    String cancelUri = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI");
                    long otherTimestamp = intent.getLongExtra("com.dalrinor.ringtonemotorola.extra.TIMESTAMP", 0);
                    boolean timestampPass = otherTimestamp == 0 || timestamp == 0 || otherTimestamp >= timestamp; // a cancel request older than the current download is ignored

                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && timestampPass)) {
                        cancelled = true;
                        if (progressReporter != null)
                            progressReporter.cancelled = true;

                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Bridges StreamDownloader callbacks to PROGRESS broadcasts and carries the per-download
	 * cancel flag.
	 */
	private final class ProgressReporter implements StreamDownloader.DownloadListener {
        private String fromUri;
		private Intent requestIntent;
        private long totalBytes;
		volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
		}
		
        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size with a floor of 2097152 bytes. A total of 100,000,000
            // gives 5,000,000, and a total of 10,000,000 gives 2097152. Before setTotalBytes is
            // called, the total is 0, so the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

		@Override
		public final boolean reportProgress(long progressBytes) {
			// Once cancelled, no further PROGRESS broadcasts are sent.
			if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.dalrinor.ringtonemotorola.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // add our original extras
                if (requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());

                intent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalrinor.ringtonemotorola.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.dalrinor.ringtonemotorola.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
			}
			
			// The cancellation flag is returned to StreamDownloader with each progress report.
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
		}
	}
}
