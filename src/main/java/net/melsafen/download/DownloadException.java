package net.melsafen.download;

/**
 * A failure that Downloader rethrows to the caller of startSync instead of reporting it.
 */
public class DownloadException extends RuntimeException {

	public DownloadException(String message) {
		super(message);
	}

}
