package tmphelpermaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.braberex.app.R;
import com.braberex.app.ShowBlogContentActivity;
import com.braberex.app.SettingsActivity;
import com.braberex.app.UserLocation;
import com.braberex.app.wxapi.OrderInfoUtil;
import com.braberex.app.wxapi.Wxpay;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import dmax.dialog.SpotsDialog;

@RunWith(RobolectricTestRunner.class)
public class HelperMapsCheckTest {

    @Test
    public void userLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final AtomicReference<Location> got = new AtomicReference<>();
        final AtomicReference<Thread> thread = new AtomicReference<>();
        final UserLocation.LocationResult r = new UserLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                got.set(location);
                thread.set(Thread.currentThread());
            }
        };
        Thread t = new Thread(() -> new UserLocation(app).getLocation(app, r));
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got.get());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(31.2);
        loc.setLongitude(121.4);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(got.get());
        assertEquals(31.2, got.get().getLatitude(), 1e-9);
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
        // second request: last known delivered
        got.set(null);
        new UserLocation(app).getLocation(app, r);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(got.get());
    }

    @Test
    public void mapFragmentAndDialog() {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity a = c.get();
        a.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        a.setContentView(R.layout.activity_maps);
        SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map);
        assertNotNull(f);
        final AtomicReference<GoogleMap> m = new AtomicReference<>();
        f.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap g) { m.set(g); }
        });
        assertNull(m.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(m.get());
        SpotsDialog d = new SpotsDialog(a, R.style.Custom);
        d.setCancelable(false);
        d.show();
        assertTrue(d.isShowing());
        d.dismiss();
    }

    @Test
    public void blogContentAndSettings() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowBlogContentActivity.class);
        i.putExtra("com.braberex.blogcontent", "full text here");
        ShowBlogContentActivity a = Robolectric.buildActivity(ShowBlogContentActivity.class, i).setup().get();
        assertEquals("full text here", ((TextView) a.findViewById(R.id.blogContent_content_TxtView)).getText().toString());
        Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void wxpayFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final AtomicReference<String> body = new AtomicReference<>();
        server.createContext("/wxpay/order/", ex -> {
            body.set(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] out = "{\"paid\":false}".getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.setProperty("braberex.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Context app = RuntimeEnvironment.getApplication();
            Wxpay.init(app, "wxid", false);
            Wxpay w = Wxpay.getInstance(app);
            final AtomicReference<String> res = new AtomicReference<>();
            w.setPayListener(new Wxpay.PayListener() {
                public void onPaySuccess(BaseResp b) { res.set("ok " + b.transaction); }
                public void onPayFailure(BaseResp b) { res.set("fail " + b.transaction); }
                public void onPayCanceled(BaseResp b) { res.set("cancel"); }
            });
            Wxpay.Config.mch_id = "m"; Wxpay.Config.api_key = "k";
            Wxpay.DefaultOrderTask t = new Wxpay.DefaultOrderTask(w);
            t.setParams(OrderInfoUtil.buildOrderParamMap("42", "b", "a", "100", "http://x/n", OrderInfoUtil.genNonceStr(), "1.2.3.4"));
            t.execute();
            for (int k = 0; k < 100 && res.get() == null; k++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("fail 42", res.get());
            assertTrue(body.get(), body.get().contains("\"notify_url\":\"http://x/n\""));
            System.out.println("BODY " + body.get());
        } finally {
            server.stop(0);
            System.clearProperty("braberex.server");
        }
    }

    @Test
    public void bigImageSwipe() {
        com.google.gson.Gson g = new com.google.gson.Gson();
        com.braberex.model.VTimage v = g.fromJson("{\"blogID\":\"b1\",\"imageIDs\":[{\"imageID\":\"i1\",\"blogID\":\"b1\"},{\"imageID\":\"i2\",\"blogID\":\"b1\"},{\"imageID\":\"i3\",\"blogID\":\"b1\"}]}", com.braberex.model.VTimage.class);
        com.braberex.model.BlogImage clicked = g.fromJson("{\"imageID\":\"i2\",\"blogID\":\"b1\"}", com.braberex.model.BlogImage.class);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), com.braberex.app.ShowBlogBigImageActivity.class);
        i.putExtra("com.braberex.dynamicblog.adapter.blogimage", clicked);
        i.putExtra("com.braberex.dynamicblog.adapter.vtimage", (java.io.Serializable) v);
        android.app.Activity a = Robolectric.buildActivity(com.braberex.app.ShowBlogBigImageActivity.class, i).setup().get();
        TextView counter = a.findViewById(R.id.blogBigImage_numberCount_TxtView);
        assertEquals("2/3", counter.getText().toString());
        android.view.View z = a.findViewById(R.id.blogBigImage_ZoomageView);
        swipe(z, 600, 100);
        assertEquals("3/3", counter.getText().toString());
        swipe(z, 600, 100);
        assertEquals("3/3", counter.getText().toString());
        swipe(z, 100, 600);
        assertEquals("2/3", counter.getText().toString());
        Intent m = new Intent(RuntimeEnvironment.getApplication(), com.braberex.app.ShowBigImageFromMapActivity.class);
        m.putExtra("com.braberex.blogID", "b1");
        Robolectric.buildActivity(com.braberex.app.ShowBigImageFromMapActivity.class, m).setup().get();
    }

    private void swipe(android.view.View v, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int k = 1; k <= 5; k++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + k * 10, android.view.MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * k / 5, 300, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, toX, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
