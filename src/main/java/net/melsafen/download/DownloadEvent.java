/*
 * Describes download events: six shared constants name the kinds, and update() fills in progress,
 * speed and total in place, then returns the same object for chaining. Equality and hash use only
 * event, so a filled-in event still matches its constant; for example, DOWNLOAD_UPDATE.equals(new
 * DownloadEvent(1).update(40, 2048, 4096)) is true.
 */
package net.melsafen.download;

/**
 * One event of a download. Events are equal when their kind (event) is, whatever their progress.
 */
public class DownloadEvent {

	public static final DownloadEvent DOWNLOAD_STARTED = new DownloadEvent(0);
	public static final DownloadEvent DOWNLOAD_UPDATE = new DownloadEvent(1);
	public static final DownloadEvent DOWNLOAD_SUCCESS = new DownloadEvent(2);
	public static final DownloadEvent DOWNLOAD_FAIL = new DownloadEvent(3);
	public static final DownloadEvent DOWNLOAD_FAIL_CRC = new DownloadEvent(4);
	public static final DownloadEvent DOWNLOAD_ABORT = new DownloadEvent(5);

	public int event;
	/**
	 * Percent done, 0 to 100.
	 */
	public int progress;
	/**
	 * Bytes per second.
	 */
	public long speed;
	public long total;
	public long lengthOfFile;

	public DownloadEvent(int event) {
		this.event = event;
	}

	public DownloadEvent(int event, long lengthOfFile) {
		this.event = event;
		this.lengthOfFile = lengthOfFile;
	}

	/**
	 * Changes this instance itself, so calling it on a shared constant changes what every holder
	 * of that constant sees.
	 */
	public DownloadEvent update(int progress, long speed, long total) {
		this.progress = progress;
		this.speed = speed;
		this.total = total;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DownloadEvent && ((DownloadEvent) o).event == event;
	}

	@Override
	public int hashCode() {
		return event;
	}

}
