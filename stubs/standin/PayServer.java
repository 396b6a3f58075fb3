/*
 * Stand-in for the pay server, billing that can't be had here. It answers r=pay/fetch for the
 * transactions that it was told were paid, and answers unpaid for any other.
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public class PayServer extends StandInServer {
    private final Map<String, JSONObject> paid = new HashMap<>();

    public PayServer(String appId) {
        super(appId);
    }

    /** Records that the user paid this transaction for the game's order. */
    public synchronized void markPaid(String transactionId, String uid, String gameOrderId) {
        JSONObject data = new JSONObject();
        data.put("transactionId", transactionId);
        data.put("uid", uid);
        data.put("gameOrderId", gameOrderId);
        data.put("status", "paid");
        paid.put(transactionId, data);
    }

    @Override
    protected synchronized MockResponse handle(String route, Map<String, String> params) {
        if (!"pay/fetch".equals(route)) {
            return fail(404, "unknown route " + route);
        }
        JSONObject data = paid.get(params.get("transactionId"));
        if (data == null || !data.getString("uid").equals(params.get("uid"))) {
            return fail(30001, "订单未支付");
        }
        return ok(data);
    }
}
