package cn.com.beldelix.http.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    private static final String TAG = "HttpUtils";

    /**
     * Send a post request
     *
     * @param reqUrl               Request address
     * @param reqParams            Requested parameter list, such as:
     *                             ("Request parameter1" + "=" + "User name" + "&" + "Request parameter2" + "=" + "Password")
     * @return Server response, or null on failure
     */
    public static String sendPostRequest(String reqUrl, String reqParams) {
        // Default connect timeout is 45000 ms, which is 45 seconds; no read timeout is set, so a
        // stalled response can block indefinitely.
        return sendPostRequest(reqUrl, reqParams, 45000);
    }

    public static String sendPostRequest(String reqUrl, String reqParams, int conTimeOut) {
        try {
            HttpLog.e(TAG, "sendPostRequest--req url=["+reqUrl+"]");
            HttpLog.e(TAG, "sendPostRequest--req params=["+reqParams+"]");
            // The body is encoded with the platform default charset, and Content-Length is taken
            // from that byte count, so both must use the same encoding.
            byte[] entityData = reqParams.getBytes();
            URL url = new URL(reqUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setConnectTimeout(conTimeOut);
            // setDoOutput must be true before getOutputStream, otherwise writing the body fails.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(entityData.length));
            try (OutputStream outStream = httpURLConnection.getOutputStream()) {
                outStream.write(entityData);
                outStream.flush();
            }
            HttpLog.e(TAG, "sendPostRequest--send");
            int responseCode = httpURLConnection.getResponseCode();
            // Only status 200 yields a body; any other status, and any exception, returns null, so
            // callers cannot tell an HTTP error from a network failure.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return getHttpReceive(httpURLConnection.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Send a get request
     *
     * @param reqUrl               Request address
     * @return Server response, or null on failure
     */
    public static String sendGetRequest(String reqUrl) {
        HttpGet httpGetRequest = getHttpGet(reqUrl);
        String response = null;
        try {
            HttpResponse httpResponse = getHttpResponse(httpGetRequest);
            // Only status 200 is read; other statuses leave the response null.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                response = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Create an HttpGet object
     *
     * @param reqUrl Request address
     * @return HttpGet object
     */
    public static HttpGet getHttpGet(String reqUrl) {
        return new HttpGet(reqUrl);
    }

    /**
     * Returns an HttpResponse object
     *
     * @param httpGetRequest the GET request to execute
     * @return HttpResponse object
     */
    public static HttpResponse getHttpResponse(HttpGet httpGetRequest) throws IOException {
        // A new DefaultHttpClient is created for every request, so no connections are reused
        // between calls.
        return new DefaultHttpClient().execute(httpGetRequest);
    }

    /**
     * Get the return value
     *
     * @return the whole stream content as a string
     */
    private static String getHttpReceive(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count = -1;
        // read returns -1 at end of stream; each chunk of up to 1024 bytes is copied using its
        // actual count so a short final read adds no stale bytes.
        while ((count = inputStream.read(data)) != -1) {
            byteArrayOutputStream.write(data, 0, count);
        }
        inputStream.close();
        // Bytes are decoded with the platform default charset, whatever the server declared.
        String result = byteArrayOutputStream.toString();
        byteArrayOutputStream.close();

        return result;
    }
}
