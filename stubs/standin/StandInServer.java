/*
 * Base of the stand-in servers (account and pay), which can't be had here: an HTTP server on
 * this machine (okhttp's MockWebServer) that reads the SDK's requests, whose parameters come as a
 * URL-encoded k=v&k=v form body or query, and keeps what it was sent.
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public abstract class StandInServer extends Dispatcher {
    protected final String appId;
    private final MockWebServer server = new MockWebServer();
    private final List<Map<String, String>> received = new ArrayList<>();

    protected StandInServer(String appId) {
        this.appId = appId;
        server.setDispatcher(this);
    }

    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The base URL that the SDK's host settings take, such as http://127.0.0.1:port/v3/. */
    public String url(String path) {
        return server.url(path).toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        Map<String, String> params = new HashMap<>();
        HttpUrl url = request.getRequestUrl();
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameter(name));
        }
        String body = request.getBody().readUtf8();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        synchronized (received) {
            received.add(params);
        }
        String route = params.get("r");
        if (route == null) {
            return handleOther(request);
        }
        if (!route.startsWith("statistics/") && !appId.equals(params.get("appid"))) {
            return fail(10001, "appid error");
        }
        return handle(route, params);
    }

    protected abstract MockResponse handle(String route, Map<String, String> params);

    protected MockResponse handleOther(RecordedRequest request) {
        return new MockResponse().setResponseCode(404);
    }

    /** Every request received for a route (r=...), oldest first. */
    public List<Map<String, String>> requests(String route) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (received) {
            for (Map<String, String> params : received) {
                if (route.equals(params.get("r"))) {
                    found.add(params);
                }
            }
        }
        return found;
    }

    protected static MockResponse ok(Object data) {
        JSONObject json = new JSONObject();
        json.put("result", 0);
        if (data != null) {
            json.put("data", data);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJSONString());
    }

    protected static MockResponse fail(int result, String description) {
        JSONObject json = new JSONObject();
        json.put("result", result);
        json.put("err_desc", description);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJSONString());
    }
}
