/*
 * Runs one Download over a stream from the subclass's openHttpConnection and copies it into the
 * download's output stream. It reports start, progress, abort and the final outcome to the
 * listener. The outcome depends on the byte count, the gzip flag and a CRC of download.file.
 * start() runs the work on a new thread, and startSync() runs it on the caller's thread. The busy
 * flag blocks a second run until the finally block clears it, and cancel() sets abort, which the
 * read loop checks.
 */
package net.melsafen.download;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import net.melsafen.jhub.CharkhoneSdkApp;

public abstract class Downloader implements Runnable {

	protected Download download;
	protected DownloadListener downloadListener;

	/**
	 * Volatile because cancel() runs on another thread than the read loop.
	 */
	protected volatile boolean abort;
	protected volatile boolean busy = false;
	protected volatile boolean sync;
	
	public Downloader(Download download, DownloadListener downloadListener) {
		this.download = download;
		this.downloadListener = downloadListener;
	}

	public void start() {
		if (!busy) {
			sync = false;
			busy = true;
			abort = false;

			Thread th = new Thread(this);
			th.start();
		}
	}

	/**
	 * In sync mode, a DownloadException thrown during the run reaches the caller instead of only
	 * being reported.
	 */
	public void startSync() {
		if (!busy) {
			sync = true;
			busy = true;
			abort = false;
			run();
		}
	}

	@Override
	public void run() {

		downloadListener.downloadUpdated(this.download,
				new DownloadEvent(DownloadEvent.DOWNLOAD_STARTED.event));

		InputStream input = null;
		DownloadEvent event;

		try {
			try {

				// A null stream means the subclass got a non-success response; it is reported as
				// DOWNLOAD_FAIL.
				input = openHttpConnection(download);

				// Create an ByteArrayOutputStream to keep the content of the file
				if (download.outputStream == null)
					download.outputStream = new ByteArrayOutputStream();

				if (input == null) {
					downloadListener.downloadUpdated(this.download,
							new DownloadEvent(DownloadEvent.DOWNLOAD_FAIL.event));
					return;
				}

				byte data[] = new byte[10240];

				long total = 0;
				// total includes earlier bytes for progress, while stotal counts only this
				// session's bytes for speed.
				if (download.beginRange != -1)
					total = download.beginRange;
				long stotal = 0;

				long beginepoch = System.currentTimeMillis() / 1000;

				int count, maxCount = 100;

				// pseudo progress used when the length of the file is unknown
				int fakeProgress = 0;

				// One event object is reused and updated for every chunk.
				event = new DownloadEvent(DownloadEvent.DOWNLOAD_UPDATE.event,
						download.lengthOfFile);

				while (!abort && ((count = input.read(data)) != -1)) {

					Thread.yield();

					if (Thread.currentThread().isInterrupted()) {
						abort = true;
						break;
					}

					total += count;
					stotal += count;

					// writing to the output stream
					download.outputStream.write(data, 0, count);

					long endepoch = System.currentTimeMillis() / 1000;
					if (download.lengthOfFile > 0) {
						// Progress is a percentage, so 2500 of 10000 bytes gives 25. Speed is
						// bytes per second, and the +1 avoids dividing by zero within the first
						// second.
						downloadListener.downloadUpdated(this.download, event
								.update((int) (total * maxCount / download.lengthOfFile),
										stotal / (endepoch - beginepoch + 1),
										total));
					} else {
						// With no known length, progress cycles through 0 to 98.
						downloadListener.downloadUpdated(this.download, event
								.update(fakeProgress++ % 99,
										stotal / (endepoch - beginepoch + 1),
										total));
					}
				}

				if (abort) {
					abortRequest();
					downloadListener.downloadUpdated(this.download, new DownloadEvent(
							DownloadEvent.DOWNLOAD_ABORT.event));
					return;
				}

				// flushing output
				download.outputStream.flush();
				download.outputStream.close();

				// Without gzip and with a known length, an exact count goes on to the CRC check, a
				// larger count is DOWNLOAD_FAIL_CRC and a smaller one is DOWNLOAD_FAIL. A length
				// of -1 succeeds with no check. Gzipped data, or a length of 0, falls to the CRC
				// check alone.
				if (!download.gzipped && (download.lengthOfFile > 0)) {
					if (total == download.lengthOfFile) {
						if (checkForCRCValidation()) {
							downloadListener.downloadUpdated(this.download, new DownloadEvent(
									DownloadEvent.DOWNLOAD_SUCCESS.event));
							return;
						}
						downloadListener.downloadUpdated(this.download, new DownloadEvent(
								DownloadEvent.DOWNLOAD_FAIL_CRC.event));
					} else if (total > download.lengthOfFile) {
						downloadListener.downloadUpdated(this.download, new DownloadEvent(
								DownloadEvent.DOWNLOAD_FAIL_CRC.event));
					} else if (total < download.lengthOfFile) {
						downloadListener.downloadUpdated(this.download,
								new DownloadEvent(DownloadEvent.DOWNLOAD_FAIL.event));
					}
					return;

				} else if (!download.gzipped && (download.lengthOfFile == -1)) {

					downloadListener.downloadUpdated(this.download, new DownloadEvent(
							DownloadEvent.DOWNLOAD_SUCCESS.event));
					return;

				} else
				{
					if (checkForCRCValidation()) {
						downloadListener.downloadUpdated(this.download, new DownloadEvent(
								DownloadEvent.DOWNLOAD_SUCCESS.event));
						return;
					}
					downloadListener.downloadUpdated(this.download, new DownloadEvent(
							DownloadEvent.DOWNLOAD_FAIL_CRC.event));
				}

			} finally {
				// Runs on every return, closing both streams and the connection and clearing busy
				// so another start can run.
				try {
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}
				try {
					if (download.outputStream != null)
						download.outputStream.close();
				} catch (IOException ignored) {
				}

				closeConnection();
				busy = false;
			}

		} catch (Throwable t) {
			download.error = t;
			// download.error is always set. Only a DownloadException in sync mode is rethrown;
			// every other failure is logged and reported as DOWNLOAD_FAIL.
			if (sync && (t instanceof DownloadException)) {
				throw (RuntimeException) t;
			}
			Log.e(CharkhoneSdkApp.TAG, "#Downloader Unable to Download ", t);
			downloadListener.downloadUpdated(this.download, new DownloadEvent(
					DownloadEvent.DOWNLOAD_FAIL.event));
		}
	}

	/**
	 * Fails only when a file is set, an expected CRC is present, and the file's computed CRC
	 * differs. An unreadable file gives null and passes.
	 */
	protected boolean checkForCRCValidation() {
		if (download.file != null) {
			if (download.crc32 != 0) {
				Long crc = calcCRC32(download.file);
				if ((crc != null) && (crc != download.crc32)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Reads the file in 10 KB chunks and returns null if any exception occurs.
	 */
	private Long calcCRC32(File file) {
		Long crc = null;
		try {
			Checksum checksum = new CRC32();
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] buffer = new byte[10 * 1024];
				while (true) {

					int bytesRead = fis.read(buffer, 0, buffer.length);
					if (-1 == bytesRead) {
						crc = checksum.getValue();
						break;
					}
					checksum.update(buffer, 0, bytesRead);

				}
			}
		} catch (Exception e) {
		}

		return crc;

	}


	/**
	 * Only sets the flag; the loop sees it after the current read returns.
	 */
	public void cancel() {
		if (busy) {
			abort = true;
		}
	}

	/**
	 * Builds the full URL with the parameters as a query, so every map value must be a String
	 * because of the cast.
	 */
	protected String attachQueryString(Download param) {
		Uri.Builder ub = Uri.parse(param.url).buildUpon();
		if (param.paramsMap != null) {
			for (String key : param.paramsMap.keySet()) {
				ub.appendQueryParameter(key, (String) param.paramsMap.get(key));
			}
		}

		return ub.build().toString();
	}

	/**
	 * Same encoding as attachQueryString, but returns only the encoded query part.
	 */
	protected String makeQueryString(Download param) {
		Uri.Builder ub = Uri.parse(param.url).buildUpon();
		if (param.paramsMap != null) {
			for (String key : param.paramsMap.keySet()) {
				ub.appendQueryParameter(key, (String) param.paramsMap.get(key));
			}
		}

		return ub.build().getEncodedQuery();
	}

	/**
	 * Decodes with the platform's default charset and stops early on abort or interrupt.
	 */
	protected String readStringStream(InputStream errorStream) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte buff[] = new byte[1024];
		int count;

		while (!abort && ((count = errorStream.read(buff)) != -1)) {

			Thread.yield();

			if (Thread.currentThread().isInterrupted()) {
				abort = true;
				break;
			}

			baos.write(buff, 0, count);
		}

		return new String(baos.toByteArray());
	}

	protected abstract void closeConnection();

	protected abstract void abortRequest();

	protected abstract InputStream openHttpConnection(Download param);

}
