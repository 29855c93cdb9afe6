package com.braberex.app.wxapi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.braberex.api.handler.API;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * WeChat Pay for top-ups. The app places the order with DefaultOrderTask, which sends the order
 * to the backend's order endpoint; its answer says whether the order is paid, and the pay
 * listener hears success or failure on the main thread. pay(PayReq) hands a ready payment
 * request to the WeChat app through its SDK.
 */
public class Wxpay {

    public static boolean DEBUG = false;

    /**
     * The merchant settings of the current payment, filled by the caller.
     */
    public static class Config {
        public static boolean checkSignature;
        public static String app_id;
        public static String api_key;
        public static String mch_id;
        public static String sign;
        public static String notify_url;
    }

    public interface PayListener {
        void onPaySuccess(BaseResp baseResp);

        void onPayFailure(BaseResp baseResp);

        void onPayCanceled(BaseResp baseResp);
    }

    private static Wxpay instance;
    private static Context appContext;

    private Context context;
    private PayListener payListener;

    private Wxpay(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Keeps the application context, app id and signature check for the later calls.
     */
    public static void init(Context context, String appId, boolean checkSignature) {
        appContext = context.getApplicationContext();
        Config.app_id = appId;
        Config.checkSignature = checkSignature;
    }

    public static synchronized Wxpay getInstance(Context context) {
        if (instance == null) {
            instance = new Wxpay(appContext != null ? appContext : context);
        }
        return instance;
    }

    public void setPayListener(PayListener payListener) {
        this.payListener = payListener;
    }

    public PayListener getPayListener() {
        return payListener;
    }

    /**
     * Sends a ready payment request to the WeChat app.
     */
    public void pay(PayReq payReq) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, Config.app_id, Config.checkSignature);
        api.registerApp(Config.app_id);
        boolean sent = api.sendReq(payReq);
        if (DEBUG) {
            Log.d("Wxpay", "pay request sent: " + sent);
        }
    }

    /**
     * Places the order built by OrderInfoUtil.buildOrderParamMap: POSTs it as a JSON object to
     * <server>/wxpay/order/ and reads {"paid": true|false}. A paid order calls onPaySuccess, any
     * other answer or a failed request calls onPayFailure; both on the main thread.
     */
    public static class DefaultOrderTask extends AsyncTask<Void, Void, Boolean> {

        private final Wxpay wxpay;
        private Map<String, String> params;
        private String errorMessage;

        public DefaultOrderTask(Wxpay wxpay) {
            this.wxpay = wxpay;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                String body = new Gson().toJson(params);
                if (DEBUG) {
                    Log.d("Wxpay", "order: " + body);
                }
                connection = (HttpURLConnection) new URL(new API().getServerURL() + "/wxpay/order/").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorMessage = "HTTP " + connection.getResponseCode();
                    return false;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                JsonObject answer = new Gson().fromJson(buffer.toString("UTF-8"), JsonObject.class);
                return answer != null && answer.has("paid") && answer.get("paid").getAsBoolean();
            } catch (Exception e) {
                Log.e("Wxpay", "" + e.getMessage());
                errorMessage = e.getMessage();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean paid) {
            PayResp resp = new PayResp();
            resp.transaction = params != null && params.get("out_trade_no") != null ? params.get("out_trade_no") : "";
            if (paid) {
                resp.errCode = BaseResp.ErrCode.ERR_OK;
            } else {
                resp.errCode = BaseResp.ErrCode.ERR_COMM;
                resp.errStr = errorMessage;
            }
            PayListener listener = wxpay.getPayListener();
            if (listener == null) {
                return;
            }
            if (paid) {
                listener.onPaySuccess(resp);
            } else {
                listener.onPayFailure(resp);
            }
        }
    }
}
