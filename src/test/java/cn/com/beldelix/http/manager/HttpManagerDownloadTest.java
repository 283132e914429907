/*
 * Tests HttpManager downloads end to end against a local HttpServer that serves a fixed 40 KB
 * random file. Ranges are sent slowly, 1 KB at a time, so a test can stop a download midway, and
 * the start of each range is recorded. A Recorder listener collects callbacks while the tests
 * drive the main looper by hand. Together they check a three-range download, its error cases,
 * resuming from stored lengths after a stop, and a file that has shrunk since.
 */
package cn.com.beldelix.http.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.beldelix.http.enums.DownloadErrorInfo;
import cn.com.beldelix.http.listener.OnDownloadListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerDownloadTest {

    private static final int LENGTH = 40 * 1024;
    /**
     * The length divided by three and rounded up: (40960 + 2) / 3 = 13654, so ranges start at 0,
     * 13654 and 27308, and the last asks up to 40961, which serve clips.
     */
    private static final int BLOCK = (LENGTH + 2) / 3;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * volatile because a test swaps in a shorter array while server threads read it; serve reads
     * the reference once per request.
     */
    private volatile byte[] mData = new byte[LENGTH];
    /**
     * Server threads add to this while the test reads it, so it needs a thread-safe list.
     */
    private final List<Integer> mRangeStarts = new CopyOnWriteArrayList<>();
    private HttpManager mHttpManager;
    private HttpServer mServer;
    private String mBaseUrl;

    /** Keeps each listener call; progress calls apart. */
    private static class Recorder implements OnDownloadListener {
        final List<Object> mEvents = new ArrayList<>();
        final List<long[]> mProgress = new ArrayList<>();

        @Override
        public void onStartDownload() {
            mEvents.add("start");
        }

        @Override
        public void onResponseHeader(Map headersMap) {
            mEvents.add("header");
        }

        @Override
        public void updateProgress(long currentSize, long contentLength) {
            mProgress.add(new long[]{currentSize, contentLength});
        }

        @Override
        public void onFinishDownload(String path, String md5) {
            mEvents.addAll(Arrays.asList("finish", path, md5));
        }

        @Override
        public void onErrorDownload(DownloadErrorInfo downloadErrorInfo) {
            mEvents.addAll(Arrays.asList("error", downloadErrorInfo));
        }

        @Override
        public void onCancelledDownload() {
            mEvents.add("cancelled");
        }

        /** Idles the main looper until the download ends, or until there is progress. */
        Recorder await(boolean untilProgress) throws InterruptedException {
            // Gives up after 400 rounds of 25 ms, about 10 s, and returns anyway, so a later
            // assertion fails instead of the test hanging.
            for (int i = 0; i < 400; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                boolean ended = mEvents.contains("finish") || mEvents.contains("error") || mEvents.contains("cancelled");
                if (ended || (untilProgress && !mProgress.isEmpty())) {
                    break;
                }
            }
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(mData);
        mHttpManager = HttpManager.getInstance(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port; the cached pool serves the three range requests
        // at once.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::serve);
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    /**
     * Serves the data whole, or the asked range slowly (1 KB each 100 ms; under /fast, at once from
     * byte 0 and 1 KB each 300 ms elsewhere); /missing answers 404, /chunked gives no length.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] data = mData;
        if (path.equals("/missing")) {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        try (OutputStream out = exchange.getResponseBody()) {
            if (range == null) {
                // A length of 0 makes HttpServer use chunked encoding, so the client gets no
                // Content-Length.
                exchange.sendResponseHeaders(200, path.equals("/chunked") ? 0 : data.length);
                out.write(data);
                return;
            }
            Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
            assertTrue(range, matcher.matches());
            int start = Integer.parseInt(matcher.group(1));
            // Clips the last block's end to the final byte, 40959 instead of 40961.
            int end = Math.min(Integer.parseInt(matcher.group(2)), data.length - 1);
            mRangeStarts.add(start);
            exchange.sendResponseHeaders(206, end - start + 1);
            for (int i = start; i <= end; i += 1024) {
                // Under /fast the range from byte 0 arrives at once and the others at 300 ms per
                // KB, so the first block completes before a stop while the others are cut short.
                Thread.sleep(!path.startsWith("/fast") ? 100 : start == 0 ? 0 : 300);
                out.write(data, i, Math.min(1024, end + 1 - i));
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // the client stopped reading
        }
    }

    @Test
    public void downloadsInThreeRangesWithProgressAndMd5() throws Exception {
        Recorder recorder = new Recorder();
        mHttpManager.download(mBaseUrl + "/file.bin", mFolder.getRoot().getPath(), null, 3, recorder);
        recorder.await(false);

        File saved = new File(mFolder.getRoot(), "file.bin");
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(mData)));
        // With a null name the file is named after the URL path, and the finish event carries its
        // absolute path and lowercase MD5; progress calls are kept apart, so no other event may
        // come between.
        assertEquals(Arrays.asList("start", "header", "finish", saved.getAbsolutePath(), md5), recorder.mEvents);
        assertArrayEquals(mData, Files.readAllBytes(saved.toPath()));
        // The TreeSet removes duplicates and sorts, so the check holds whatever order the threads
        // asked in.
        assertEquals(Arrays.asList(0, BLOCK, 2 * BLOCK), new ArrayList<>(new TreeSet<>(mRangeStarts)));
        assertFalse(recorder.mProgress.isEmpty());
        for (long[] progress : recorder.mProgress) {
            assertTrue(progress[0] <= progress[1]);
            assertEquals(LENGTH, progress[1]);
        }
    }

    @Test
    public void notFoundAndUnknownLengthEndWithErrors() throws Exception {
        Recorder recorder = new Recorder();
        mHttpManager.download(mBaseUrl + "/missing", mFolder.getRoot().getPath(), "file.bin", 3, recorder);
        // A 404 still produces the header event before the status error.
        assertEquals(Arrays.asList("start", "header", "error", DownloadErrorInfo.ERROR_STATUS), recorder.await(false).mEvents);

        Recorder chunked = new Recorder();
        mHttpManager.download(mBaseUrl + "/chunked", mFolder.getRoot().getPath(), "file.bin", 3, chunked);
        // A reply without a length ends in a length error, not a download.
        assertEquals(Arrays.asList("start", "header", "error", DownloadErrorInfo.ERROR_CONTENT_LENGTH), chunked.await(false).mEvents);
        // a download that goes on polls and posts progress about once a second
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // No progress after a second shows that the failed download left nothing polling.
        assertTrue(chunked.mProgress.isEmpty());
    }

    @Test
    public void stopThenDownloadAgainResumesEachRange() throws Exception {
        String url = mBaseUrl + "/resume.bin";
        // The first run stops with part of each block saved and its lengths stored.
        downloadThenStop(url);

        mRangeStarts.clear();
        Recorder second = new Recorder();
        mHttpManager.download(url, mFolder.getRoot().getPath(), null, 3, second);
        assertEquals("finish", second.await(false).mEvents.get(2));
        assertEquals(3, mRangeStarts.size());
        for (int start : mRangeStarts) {
            // A start that is not a multiple of the block shows that each thread resumed inside
            // its block, not at its beginning.
            assertNotEquals(0, start % BLOCK);
        }
        assertArrayEquals(mData, Files.readAllBytes(new File(mFolder.getRoot(), "resume.bin").toPath()));
    }

    @Test
    public void resumeWithFirstBlockDoneStopsAgainAndShrunkFileStartsOver() throws Exception {
        String url = mBaseUrl + "/fast.bin";
        // Block 0 is served at once, so thread 1 completes its block before the stop.
        downloadThenStop(url);
        // only threads 2 and 3 run now
        downloadThenStop(url);

        // the saved progress now passes the file's new length, so the download starts over
        mData = Arrays.copyOf(mData, 1000);
        Recorder third = new Recorder();
        mHttpManager.download(url, mFolder.getRoot().getPath(), null, 3, third);
        assertEquals("finish", third.await(false).mEvents.get(2));
        // Comparing the whole file checks that nothing of the earlier 40 KB remains past byte
        // 1000.
        assertArrayEquals(mData, Files.readAllBytes(new File(mFolder.getRoot(), "fast.bin").toPath()));
    }

    /** Downloads until there is progress, stops, and runs the 5 s database update of each thread's length. */
    private void downloadThenStop(String url) throws InterruptedException {
        Recorder recorder = new Recorder();
        mHttpManager.download(url, mFolder.getRoot().getPath(), null, 3, recorder);
        recorder.await(true);
        // Stops while ranges are still arriving, so a cancel event must follow.
        mHttpManager.stopDownload(url);
        assertTrue(recorder.await(false).mEvents.contains("cancelled"));
        // Moving the looper clock on by 5 s lets the delayed length update run, so the next
        // download can read the stored lengths.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
