/*
 * Stand-in for the account server, a sign-in service that can't be had here. It exchanges the
 * login codes that its caller registered (as the login page would have issued them) for tokens,
 * keeps the tokens and refresh tokens that it issued, checks and refreshes them, tells each
 * user's remaining play time, takes the statistics, and serves the login websocket: it
 * authenticates a socket by its token, takes its pings and pushes messages to it.
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class AccountServer extends StandInServer {
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Issued> tokens = new HashMap<>();
    private final Map<String, Issued> refreshTokens = new HashMap<>();
    private final Map<String, Integer> remainingTime = new HashMap<>();
    private final List<WebSocket> authenticated = new ArrayList<>();
    private final List<JSONObject> socketMessages = new ArrayList<>();
    private long tokenLifetime = 7200;

    private static class Issued {
        String uid;
        String token;
        String refreshToken;
        long expireAt;
        boolean used;
    }

    public AccountServer(String appId) {
        super(appId);
    }

    /** A login code that the login page hands to the app for this user. */
    public synchronized void registerCode(String code, String uid) {
        codes.put(code, uid);
    }

    /** Seconds that tokens issued from now on stay valid. */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    public synchronized void setRemainingTime(String uid, int seconds) {
        remainingTime.put(uid, seconds);
    }

    /** The token and refresh token of a login, as the SDK would have saved them. */
    public synchronized String[] issue(String uid) {
        Issued issued = newToken(uid);
        return new String[] {issued.token, issued.refreshToken};
    }

    @Override
    protected synchronized MockResponse handle(String route, Map<String, String> params) {
        switch (route) {
            case "Token/trans": {
                String uid = codes.remove(params.get("code"));
                return uid == null ? fail(20001, "invalid code") : ok(tokenJson(newToken(uid)));
            }
            case "Token/check":
                return valid(params) ? ok(null) : fail(20003, "token invalid");
            case "Token/refresh": {
                Issued old = refreshTokens.get(params.get("refresh_token"));
                if (old == null) {
                    return fail(20011, "refresh token invalid");
                }
                if (old.used) {
                    return fail(20010, "refresh token used");
                }
                if (!old.uid.equals(params.get("uid"))) {
                    return fail(20002, "uid mismatch");
                }
                old.used = true;
                tokens.remove(old.token);
                return ok(tokenJson(newToken(old.uid)));
            }
            case "Token/getRemainingTime": {
                if (!valid(params)) {
                    return fail(20003, "token invalid");
                }
                Integer seconds = remainingTime.get(params.get("uid"));
                return ok(String.valueOf(seconds == null ? 7200 : seconds));
            }
            default:
                return route.startsWith("statistics/") ? ok(null) : fail(404, "unknown route " + route);
        }
    }

    private boolean valid(Map<String, String> params) {
        Issued issued = tokens.get(params.get("token"));
        return issued != null && issued.uid.equals(params.get("uid")) && issued.expireAt > System.currentTimeMillis() / 1000;
    }

    private Issued newToken(String uid) {
        Issued issued = new Issued();
        issued.uid = uid;
        issued.token = UUID.randomUUID().toString().replace("-", "");
        issued.refreshToken = UUID.randomUUID().toString().replace("-", "");
        issued.expireAt = System.currentTimeMillis() / 1000 + tokenLifetime;
        tokens.put(issued.token, issued);
        refreshTokens.put(issued.refreshToken, issued);
        return issued;
    }

    private JSONObject tokenJson(Issued issued) {
        JSONObject data = new JSONObject();
        data.put("token", issued.token);
        data.put("uid", issued.uid);
        data.put("expire", tokenLifetime);
        data.put("refresh_token", issued.refreshToken);
        return data;
    }

    @Override
    protected MockResponse handleOther(RecordedRequest request) {
        if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return super.handleOther(request);
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                onSocketMessage(webSocket, JSONObject.parseObject(text));
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                dropSocket(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                dropSocket(webSocket);
            }
        });
    }

    private synchronized void onSocketMessage(WebSocket webSocket, JSONObject message) {
        socketMessages.add(message);
        if ("common/authentication".equals(message.getString("r"))) {
            Map<String, String> params = new HashMap<>();
            params.put("token", message.getString("token"));
            params.put("uid", message.getString("uid"));
            boolean ok = appId.equals(message.getString("appid")) && valid(params);
            if (ok) {
                authenticated.add(webSocket);
            }
            JSONObject answer = new JSONObject();
            answer.put("r", "common/authentication");
            answer.put("result", ok ? 0 : 20003);
            webSocket.send(answer.toJSONString());
        }
    }

    private synchronized void dropSocket(WebSocket webSocket) {
        authenticated.remove(webSocket);
    }

    /** Sends a message to every authenticated socket; returns how many got it. */
    public synchronized int push(String text) {
        JSONObject message = new JSONObject();
        message.put("r", "common/message");
        message.put("message", text);
        message.put("msg_id", UUID.randomUUID().toString());
        for (WebSocket webSocket : authenticated) {
            webSocket.send(message.toJSONString());
        }
        return authenticated.size();
    }

    /** Closes every authenticated socket from the server's side, as when it goes down. */
    public synchronized void closeSockets() {
        for (WebSocket webSocket : authenticated) {
            webSocket.close(1001, "going away");
        }
    }

    /** The messages that sockets sent for a route (common/authentication, common/ping, ...). */
    public synchronized List<JSONObject> socketMessages(String route) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : socketMessages) {
            if (route.equals(message.getString("r"))) {
                found.add(message);
            }
        }
        return found;
    }
}
