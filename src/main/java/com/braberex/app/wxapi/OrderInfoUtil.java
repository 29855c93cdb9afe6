package com.braberex.app.wxapi;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Builds WeChat Pay orders and payment requests from Wxpay.Config.
 */
public class OrderInfoUtil {

    /**
     * The parameters of a unified order for an in-app payment, signed with Config.api_key
     * (MD5 of the non-empty "key=value" pairs in key order joined by "&", then "&key=" and the
     * api key, upper case). totalFee is in fen.
     */
    public static Map<String, String> buildOrderParamMap(String outTradeNo, String body, String attach, String totalFee,
                                                         String notifyUrl, String nonceStr, String clientIp) {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("appid", Wxpay.Config.app_id);
        params.put("mch_id", Wxpay.Config.mch_id);
        params.put("nonce_str", nonceStr);
        params.put("body", body);
        params.put("attach", attach);
        params.put("out_trade_no", outTradeNo);
        params.put("total_fee", totalFee);
        params.put("spbill_create_ip", clientIp);
        params.put("notify_url", notifyUrl);
        params.put("trade_type", "APP");
        params.put("sign", sign(params));
        return params;
    }

    /**
     * A payment request from the order info the order service returned, a JSON object with
     * appid, partnerid, prepayid, noncestr, timestamp, package and sign.
     */
    public static PayReq getPayReq(String orderInfo) {
        JsonObject json = new Gson().fromJson(orderInfo, JsonObject.class);
        PayReq req = new PayReq();
        req.appId = getString(json, "appid", Wxpay.Config.app_id);
        req.partnerId = getString(json, "partnerid", Wxpay.Config.mch_id);
        req.prepayId = getString(json, "prepayid", null);
        req.nonceStr = getString(json, "noncestr", genNonceStr());
        req.timeStamp = getString(json, "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        req.packageValue = getString(json, "package", "Sign=WXPay");
        req.sign = getString(json, "sign", null);
        return req;
    }

    /**
     * A random 32-character string.
     */
    public static String genNonceStr() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String getString(JsonObject json, String key, String fallback) {
        if (json != null && json.has(key) && !json.get(key).isJsonNull()) {
            return json.get(key).getAsString();
        }
        return fallback;
    }

    private static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (entry.getValue() != null && !entry.getValue().equals("") && !entry.getKey().equals("sign")) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        text.append("key=").append(Wxpay.Config.api_key);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            Log.e("OrderInfoUtil", "" + e.getMessage());
            return "";
        }
    }
}
