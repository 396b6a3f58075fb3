/*
 * Relays OkHttp WebSocket events to a single WebSocketCallback set through setWebSocketCallback.
 * That callback must be set before the socket opens, since every relayed event uses it. onClosing
 * is handled here instead of being relayed: it answers the peer's close, and the callback then
 * hears onClosed. Failures reach the callback with the response only; the Throwable is dropped.
 */
package com.qualelio.util;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketUtil extends WebSocketListener {

    private WebSocketCallback webSocketCallback;

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        webSocketCallback.onOpen(webSocket, response);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        webSocketCallback.onMessage(webSocket, text);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        webSocketCallback.onClosed(code, reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        // The response may be null when the failure happened before any HTTP reply, so the
        // callback must allow for that.
        webSocketCallback.onFailure(response);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        LogUtil.d("WSS onClosing: " + code + "," + reason);
        // Answers the peer's close frame, which completes the close and brings onClosed.
        webSocket.close(1000, null);
    }

    public interface WebSocketCallback {
        void onOpen(WebSocket webSocket, Response response);

        void onMessage(WebSocket webSocket, String text);

        void onFailure(Response response);

        void onClosed(int code, String reason);
    }

    public void setWebSocketCallback(WebSocketCallback webSocketCallback) {
        this.webSocketCallback = webSocketCallback;
    }
}
