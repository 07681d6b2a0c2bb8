package net.melsafen.download;

/**
 * Told of every event of a Download: started, each update, then one of success, fail, CRC fail
 * or abort.
 */
public interface DownloadListener {

	void downloadUpdated(Download download, DownloadEvent event);

}
