/*
 * Tests UrlRequestUtil against a local MockWebServer: each asynchronous request delivers its
 * outcome to runOnUiThread, which the test overrides to store the parsed JSON, the exception, and
 * whether it ran on the main looper into answer. awaitAnswer polls until the third slot is set, so
 * that slot is set back to null before every further request. The last test covers
 * MobileInfoUtil's device info array and its emulator check.
 */
package com.qualelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.qualelio.monster.seer.TestApp;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Slot 0 holds the JSONObject, slot 1 the exception, and slot 2 true when delivery ran on the
     * main looper; null in slot 2 means no answer yet.
     */
    private final Object[] answer = new Object[3];

    private final UrlRequestUtil request = new UrlRequestUtil() {
        @Override
        public void runOnUiThread(JSONObject webResult, Exception e) {
            answer[0] = webResult;
            answer[1] = e;
            answer[2] = Looper.myLooper() == Looper.getMainLooper();
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void awaitAnswer() throws Exception {
        // Waits for slot 2, then requires that the answer was delivered on the main thread.
        TestApp.waitUntil(() -> answer[2] != null);
        assertTrue((Boolean) answer[2]);
    }

    @Test
    public void postsComeBackAsJsonOnTheUiThread() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"result\":0,\"data\":\"ok\"}"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        request.postAsyncJsonRequest(server.url("/json").toString(), new JSONObject().put("k", "v"), headers);
        awaitAnswer();
        assertEquals("ok", ((JSONObject) answer[0]).getString("data"));
        RecordedRequest json = server.takeRequest(5, TimeUnit.SECONDS);
        // The JSON body is sent as the object's text with an application/json Content-Type, and
        // the Accept header is passed through.
        assertEquals("{\"k\":\"v\"}", json.getBody().readUtf8());
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("application/json", json.getHeader("Accept"));

        answer[2] = null;
        server.enqueue(new MockResponse().setBody("not json"));
        HashMap<String, String> form = new HashMap<>();
        form.put("r", "Token/check");
        // Form values are URL-encoded, so "Token/check" is sent as r=Token%2Fcheck.
        request.postAsyncRequest(server.url("/form").toString(), form, null);
        awaitAnswer();
        // A body that isn't JSON shows up as a JSONException in slot 1.
        assertTrue(answer[1] instanceof org.json.JSONException);
        RecordedRequest posted = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("r=Token%2Fcheck", posted.getBody().readUtf8());
        assertTrue(posted.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));

        // A request that times out is sent again.
        answer[2] = null;
        // NO_RESPONSE makes the first attempt time out; the second queued response answers the
        // repeat and supplies "late".
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setBody("{\"result\":0,\"data\":\"late\"}"));
        request.postAsyncRequest(server.url("/slow").toString(), form, null);
        awaitAnswer();
        assertEquals("late", ((JSONObject) answer[0]).getString("data"));
    }

    @Test
    public void getsAndUploadsReachTheServer() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));
        // getRequest gives no answer to await, so only the path the server saw is checked.
        request.getRequest(server.url("/stat?x=1").toString());
        assertEquals("/stat?x=1", server.takeRequest(5, TimeUnit.SECONDS).getPath());

        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crash.log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("trace line");
        }
        server.enqueue(new MockResponse().setBody("{\"result\":0}"));
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "9");
        // Each row is field name, MIME type and path; the multipart body carries the file under
        // its own file name, along with the params.
        request.uploadFileRequest(server.url("/upload").toString(), new String[][] {{"file", "text/plain", log.getAbsolutePath()}}, params);
        awaitAnswer();
        assertEquals(0, ((JSONObject) answer[0]).getInt("result"));
        String body = server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body.contains("filename=\"crash.log\""));
        assertTrue(body.contains("trace line"));
        assertTrue(body.contains("name=\"uid\""));
    }

    @Test
    public void deviceInfoAndEmulatorCheck() {
        // info returns a JSON array of five entries: index 2 starts with "Android ", index 3 has
        // 36 characters, and index 4 is "0".
        JSONArray info = JSONArray.parseArray(MobileInfoUtil.info());
        assertEquals(5, info.size());
        assertTrue(info.getString(2).startsWith("Android "));
        assertEquals(36, info.getString(3).length());
        assertEquals("0", info.getString(4));
        // No /system/bin/cat here: the CPU text reads empty, which is no emulator.
        assertEquals("", MobileInfoUtil.readCpuInfo());
        assertFalse(MobileInfoUtil.isEmulator());
    }
}
