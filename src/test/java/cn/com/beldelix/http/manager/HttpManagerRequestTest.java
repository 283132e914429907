package cn.com.beldelix.http.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.beldelix.http.enums.RequestType;
import cn.com.beldelix.http.enums.ReturnInfo;
import cn.com.beldelix.http.listener.OnHttpReqListener;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerRequestTest {

    private HttpServer mServer;
    private String mBaseUrl;

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/json", exchange -> {
            byte[] body = "{\"name\":\"beldelix\",\"count\":2}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void getWithParseJsonGivesParsedMap() throws Exception {
        List<Object> results = new ArrayList<>();
        HttpManager.getInstance(RuntimeEnvironment.getApplication()).request(RequestType.GET, mBaseUrl + "/json",
                Collections.<String, Object>singletonMap("id", 7), true, new OnHttpReqListener() {
                    @Override
                    public void onRequestStart() {
                    }

                    @Override
                    public void onRequestResult(ReturnInfo requestCode, Object responseData) {
                        results.add(requestCode);
                        results.add(responseData);
                    }
                });
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(ReturnInfo.SERVER_RETURN_DATA, results.get(0));
        Map<?, ?> data = (Map<?, ?>) results.get(1);
        assertEquals("beldelix", data.get("name"));
        assertEquals(2, data.get("count"));
    }
}
