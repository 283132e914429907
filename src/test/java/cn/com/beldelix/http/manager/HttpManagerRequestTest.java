/*
 * Tests HttpManager.request against a local HttpServer that records each query string and body,
 * and replies with fixed JSON under /json, plain text elsewhere and 404 under /missing. A Recorder
 * implements both listener interfaces and keeps calls in order, while results arrive through the
 * main looper, which the tests idle by hand. The tests cover raw and parsed replies, parameter
 * encoding, each error code, the deprecated listener form and the log switch.
 */
package cn.com.beldelix.http.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.com.beldelix.http.enums.RequestType;
import cn.com.beldelix.http.enums.ReturnInfo;
import cn.com.beldelix.http.listener.OnHttpReqListener;
import cn.com.beldelix.http.listener.OnHttpRequestListener;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerRequestTest {

    /**
     * One nested object and a mixed array, so both the Map and the List conversion are exercised.
     */
    private static final String JSON = "{\"name\":\"beldelix\",\"obj\":{\"k\":\"v\"},\"arr\":[1,{\"x\":2}]}";

    /**
     * One int parameter, expected as id=7 in the query for GET and in the body for POST.
     */
    private final Map<String, Object> mParams = Collections.<String, Object>singletonMap("id", 7);
    private HttpManager mHttpManager;
    private HttpServer mServer;
    private String mBaseUrl;
    /**
     * The server thread writes these and the test thread reads them, hence volatile.
     */
    private volatile String mReceivedQuery;
    private volatile String mReceivedBody;

    /** Hears both listener forms and keeps each call in order. */
    private static class Recorder implements OnHttpReqListener, OnHttpRequestListener {
        final List<Object> mEvents = new ArrayList<>();

        @Override
        public void onRequestStart() {
            mEvents.add("start");
        }

        @Override
        public void onRequestResult(ReturnInfo requestCode, Object responseData) {
            mEvents.addAll(Arrays.asList(requestCode, responseData));
        }

        @Override
        public void onRequestResult(boolean isSuc, Map<String, Object> map) {
            mEvents.addAll(Arrays.asList(isSuc, map));
        }

        /** Idles the main looper until the result has arrived. */
        List<Object> await() throws InterruptedException {
            // Three events mean start plus the two result values; gives up after 200 rounds of 25
            // ms, about 5 s.
            for (int i = 0; i < 200 && mEvents.size() < 3; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return mEvents;
        }
    }

    @Before
    public void startServer() throws Exception {
        mHttpManager = HttpManager.getInstance(RuntimeEnvironment.getApplication());
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mReceivedQuery = exchange.getRequestURI().getRawQuery();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            mReceivedBody = body.toString(StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            byte[] reply = (path.equals("/json") ? JSON : "not json").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
        // The manager is a singleton shared by all tests, so logging is switched off again for the
        // next one.
        mHttpManager.showLog(false);
    }

    @Test
    public void postGivesRawStringAndGetGivesParsedMap() throws Exception {
        Recorder post = new Recorder();
        assertTrue(mHttpManager.request(RequestType.POST, mBaseUrl + "/json", mParams, false, post));
        // With false the reply comes back as the raw string, and POST sends the parameters
        // form-encoded in the body.
        assertEquals(Arrays.asList("start", ReturnInfo.SERVER_RETURN_DATA, JSON), post.await());
        assertEquals("id=7", mReceivedBody);

        Recorder get = new Recorder();
        mHttpManager.request(RequestType.GET, mBaseUrl + "/json", mParams, true, get);
        assertEquals(ReturnInfo.SERVER_RETURN_DATA, get.await().get(1));
        Map<?, ?> data = (Map<?, ?>) get.mEvents.get(2);
        assertEquals("beldelix", data.get("name"));
        assertEquals(Collections.singletonMap("k", "v"), data.get("obj"));
        // org.json gives small numbers as Integer, so they equal the boxed ints here.
        assertEquals(Arrays.asList(1, Collections.singletonMap("x", 2)), data.get("arr"));
        assertEquals("id=7", mReceivedQuery);
        assertEquals("", mReceivedBody);

        Recorder encoded = new Recorder();
        mHttpManager.request(RequestType.GET, mBaseUrl + "/json", Collections.<String, Object>singletonMap("q", "a b&c=d 中"), false, encoded);
        encoded.await();
        // Spaces become %20, not +, & and = are escaped so they can't split the pair, and the
        // Chinese character goes as its UTF-8 bytes.
        assertEquals("q=a%20b%26c%3Dd%20%E4%B8%AD", mReceivedQuery);
    }

    @Test
    public void currentFormReportsEachError() throws Exception {
        Recorder badUrl = new Recorder();
        assertFalse(mHttpManager.request(RequestType.GET, "ftp://127.0.0.1/json", mParams, true, badUrl));
        // A non-http URL fails at once: false is returned and the listener is called before
        // request returns, with null data.
        assertEquals(Arrays.asList("start", ReturnInfo.ERROR_URL, null), badUrl.mEvents);

        // The manager keeps its first context, so that context's ConnectivityManager is the one to
        // change.
        Context context = heldContext();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        Recorder noNetwork = new Recorder();
        try {
            assertFalse(mHttpManager.request(RequestType.GET, mBaseUrl + "/json", mParams, true, noNetwork));
        } finally {
            // Restored in finally so later tests still see a network.
            shadowOf(connectivityManager).setActiveNetworkInfo(activeNetwork);
        }
        assertEquals(Arrays.asList("start", ReturnInfo.ERROR_NETWORK, null), noNetwork.mEvents);

        Recorder notFound = new Recorder();
        mHttpManager.request(RequestType.GET, mBaseUrl + "/missing", mParams, false, notFound);
        // A 404 gives ERROR with null data even though the server sent a body.
        assertEquals(Arrays.asList("start", ReturnInfo.ERROR, null), notFound.await());

        Recorder notJson = new Recorder();
        mHttpManager.request(RequestType.POST, mBaseUrl + "/text", mParams, true, notJson);
        // Asking for a parsed reply to text that isn't JSON gives ERROR too.
        assertEquals(Arrays.asList("start", ReturnInfo.ERROR, null), notJson.await());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedFormGivesSuccessFlagAndMap() throws Exception {
        Recorder json = new Recorder();
        // The cast picks the deprecated overload, which reports a success flag and the parsed map.
        assertTrue(mHttpManager.request(RequestType.GET, mBaseUrl + "/json", mParams, (OnHttpRequestListener) json));
        assertEquals(Arrays.asList("start", true), json.await().subList(0, 2));
        assertEquals("beldelix", ((Map<?, ?>) json.mEvents.get(2)).get("name"));

        Recorder badUrl = new Recorder();
        assertFalse(mHttpManager.request(RequestType.GET, "file:///json", mParams, (OnHttpRequestListener) badUrl));
        // In the old form a bad URL gets no start call, only false and a map with a msg entry.
        assertEquals(Arrays.asList(false, Collections.singletonMap("msg", "req url invalid")), badUrl.mEvents);
    }

    @Test
    public void showLogSwitchesLogcatOutput() {
        mHttpManager.showLog(true);
        mHttpManager.request(RequestType.GET, mBaseUrl, mParams, true, null);
        // ShadowLog captures Log calls, so the HttpManager tag shows whether anything was printed.
        assertFalse(ShadowLog.getLogsForTag("HttpManager").isEmpty());

        ShadowLog.clear();
        mHttpManager.showLog(false);
        mHttpManager.request(RequestType.GET, mBaseUrl, mParams, true, null);
        assertTrue(ShadowLog.getLogsForTag("HttpManager").isEmpty());
    }

    /** The singleton keeps the context of its first getInstance, which may be an earlier test's. */
    private Context heldContext() throws Exception {
        // The name must match HttpManager's private field for this reflective read to work.
        Field field = HttpManager.class.getDeclaredField("mApplicationContext");
        field.setAccessible(true);
        return (Context) field.get(mHttpManager);
    }
}
