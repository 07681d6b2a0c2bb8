/*
 * Runs RESTDownloader against a local JDK HttpServer that serves 25000 bytes of value 7 with a
 * download-crc header, then checks the event numbers its listener reports. The request path picks
 * the server's behaviour: /missing answers 404, /short breaks off after 5000 bytes, /slow sends
 * 100-byte chunks with pauses, and any other path sends five 5000-byte chunks. Each test gets a
 * fresh server on a free loopback port. Downloaders come from one helper whose listener flattens
 * every event into a string in a shared list.
 */
package net.melsafen.download;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RESTDownloaderTest {

    /**
     * The array is filled in startServer() before the CRC is taken, so the header always matches
     * the bytes that are served.
     */
    private static final byte[] DATA = new byte[25000];

    private HttpServer server;
    private String base;
    /**
     * The list is synchronized because the threaded test reads it while the downloader reports
     * from its own thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        Arrays.fill(DATA, (byte) 7);
        CRC32 crc = new CRC32();
        crc.update(DATA);
        // The checksum is sent as the decimal string of CRC32.getValue(), and the same value is
        // sent on every path.
        final String dataCrc = String.valueOf(crc.getValue());
        // Port 0 lets the system pick a free port. base then reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("download-crc", dataCrc);
            // The full length is promised even for the 404 and the short reply. This means only
            // the status or the broken stream can make those cases fail.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, DATA.length);
            OutputStream os = exchange.getResponseBody();
            if (path.equals("/short")) {
                // Only 5000 of the 25000 promised bytes are written. The exception then ends the
                // exchange.
                os.write(DATA, 0, 5000);
                os.flush();
                // drops the connection before the promised length
                throw new IOException("cut short");
            }
            // On /slow, 100-byte chunks give 250 writes with a 20 ms pause each, about 5 seconds
            // in total. Every other path writes 25000 / 5 = 5000 bytes per chunk, five times.
            int size = path.equals("/slow") ? 100 : DATA.length / 5;
            try {
                for (int i = 0; i < DATA.length / size; i++) {
                    os.write(DATA, i * size, size);
                    os.flush();
                    if (path.equals("/slow")) {
                        Thread.sleep(20);
                    }
                }
                os.close();
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Every helper download carries one "param" RESTParam and, when crcFile is not null, a file
     * for the CRC check.
     */
    private RESTDownloader downloader(String path, File crcFile) {
        Download download = new Download(base + path, new HashMap<String, Object>());
        download.paramsMap.put("param", new RESTParam(null, "{}"));
        download.setFileForCRCValidation(crcFile);
        return new RESTDownloader(download, new DownloadListener() {
            @Override
            public void downloadUpdated(Download download, DownloadEvent event) {
                // Update events are recorded with their progress, as in "update 100". Every other
                // event is recorded as "event N".
                events.add(event.event == DownloadEvent.DOWNLOAD_UPDATE.event ? "update " + event.progress : "event " + event.event);
            }
        });
    }

    @Test
    public void syncDownloadReportsProgressAndSuccess() {
        RESTDownloader downloader = downloader("/ok", null);
        downloader.startSync();
        // The first event must be 0, the second-to-last must be a progress of 100, and the last
        // must be 2.
        assertEquals("event 0", events.get(0));
        assertEquals("update 100", events.get(events.size() - 2));
        assertEquals("event 2", events.get(events.size() - 1));
        assertArrayEquals(DATA, downloader.download.getData());
        assertEquals(DATA.length, downloader.download.lengthOfFile);
    }

    @Test
    public void lengthCrcStatusAndMethodFailures() throws Exception {
        downloader("/short", null).startSync();
        assertEquals("event 3", events.get(events.size() - 1));

        // The file holds only three bytes, so its CRC cannot match the header the server sends.
        // The test expects event 4 instead of success.
        File file = File.createTempFile("download", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        downloader("/ok", file).startSync();
        assertEquals("event 4", events.get(events.size() - 1));
        file.delete();

        RESTDownloader missing = downloader("/missing", null);
        missing.startSync();
        assertEquals("event 3", events.get(events.size() - 1));
        assertEquals(404, missing.download.errorCode);

        RESTDownloader get = downloader("/ok", null);
        // Setting the method to GET leads to event 3 on a path that succeeds with the helper's
        // defaults.
        get.download.method = Download.Method.GET;
        get.startSync();
        assertEquals("event 3", events.get(events.size() - 1));
    }

    @Test
    public void syncModeRethrowsADownloadException() {
        // This download uses the constructor without a parameter map. The listener throws from the
        // first update, and startSync() is expected to pass that DownloadException on to the
        // caller.
        RESTDownloader downloader = new RESTDownloader(new Download(base + "/ok"), new DownloadListener() {
            @Override
            public void downloadUpdated(Download download, DownloadEvent event) {
                if (DownloadEvent.DOWNLOAD_UPDATE.equals(event)) {
                    throw new DownloadException("stop");
                }
            }
        });
        try {
            downloader.startSync();
            fail();
        } catch (DownloadException expected) {
        }
    }

    @Test
    public void threadDownloadCanBeCancelled() throws Exception {
        RESTDownloader downloader = downloader("/slow", null);
        downloader.start();
        // Both waits share a 10-second deadline, so a download that never reports cannot hang the
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains("update 0") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        downloader.cancel();
        while (!events.contains("event 5") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains("event 5"));
        // Fewer than 100 recorded events, against 250 slow chunks, shows that reporting stopped
        // soon after cancel().
        assertTrue(events.size() < 100);
    }

}
