package com.braberex.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device's position once, from the GPS and network providers of LocationManager.
 * A new instance is made for every request, from the main thread or a background thread; all
 * work and every callback run on the main thread. The last known fix, when there is one, is
 * delivered at once (before getLocation returns when it is called on the main thread); a fresh
 * fix follows when a provider reports one. When nothing arrives
 * within TIMEOUT_MS the listeners are released and, if nothing was delivered yet, null is.
 * Coordinates are the raw WGS-84 values of the providers.
 */
public class UserLocation {

    private static final long TIMEOUT_MS = 20000;

    /**
     * Receives the position, or null when none could be found.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationResult locationResult;
    private boolean delivered = false;
    private boolean finished = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (finished) {
                return;
            }
            stop();
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (finished) {
                return;
            }
            stop();
            if (!delivered) {
                deliver(getLastKnownLocation());
            }
        }
    };

    public UserLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the lookup. The caller's context is only used to check which location permission
     * it holds: GPS needs the fine one, the network provider either.
     */
    public void getLocation(Context caller, LocationResult result) {
        this.locationResult = result;
        final boolean fine = ContextCompat.checkSelfPermission(caller, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final boolean coarse = ContextCompat.checkSelfPermission(caller, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start(fine, fine || coarse);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                start(fine, fine || coarse);
            }
        });
    }

    private void start(boolean gpsAllowed, boolean networkAllowed) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            finished = true;
            deliver(null);
            return;
        }

        Location lastKnown = getLastKnownLocation();
        if (lastKnown != null) {
            deliver(lastKnown);
        }

        List<String> providers = new ArrayList<String>();
        if (gpsAllowed) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (networkAllowed) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }

        boolean listening = false;
        for (String provider : providers) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                    listening = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e("UserLocation", "" + e.getMessage());
            }
        }

        if (listening) {
            mainHandler.postDelayed(timeout, TIMEOUT_MS);
        } else {
            finished = true;
            if (!delivered) {
                deliver(null);
            }
        }
    }

    private void stop() {
        finished = true;
        mainHandler.removeCallbacks(timeout);
        try {
            locationManager.removeUpdates(listener);
        } catch (Exception e) {
            Log.e("UserLocation", "" + e.getMessage());
        }
    }

    private void deliver(Location location) {
        delivered = true;
        locationResult.gotLocation(location);
    }

    /**
     * The newest of the providers' last known fixes, or null.
     */
    private Location getLastKnownLocation() {
        Location best = null;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e("UserLocation", "" + e.getMessage());
            }
        }
        return best;
    }
}
