/*
 * onCreate starts location tracking through getLocation and onDestroy stops it, with this screen
 * itself as the LocationListener. Every location, the newest last-known one first and then each
 * live update, reaches gotLocationCoordinates at once on the main thread. Its address reaches
 * gotLocationAddress later, after a background geocode, and only when one was found.
 */
package sg.com.gartetec.mtcs;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import sg.com.gartetec.mtcs.util.LocationUtil;

/**
 * A screen that follows the device's location while it is open: each fix goes to
 * gotLocationCoordinates, then its reverse-geocoded address to gotLocationAddress.
 */
public abstract class BaseLocationActivity extends BaseActivity implements LocationListener {
    /**
     * Stays null until getLocation runs, then doubles as the started flag; onDestroy relies on it
     * being set, which onCreate ensures.
     */
    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLocation();
    }

    @Override
    protected void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Hands on the last known fix at once, if there is one, and asks each enabled provider for
     * updates. The screen starts it; a later call does nothing.
     */
    protected void getLocation() {
        if (locationManager != null) {
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lastKnown = null;
        // Only providers enabled at this moment are asked; onProviderEnabled does nothing, so a
        // provider switched on later is not used.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the newest of the last known locations: times of 1000 and 5000 ms pick the one
            // at 5000.
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
            // Zero time and zero distance, so every update a provider produces is delivered.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
        if (lastKnown != null) {
            onLocationChanged(lastKnown);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        gotLocationCoordinates(location);
        // Geocoder lookups block, so the lookup runs on a background thread and its result comes
        // back on the main thread in onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return LocationUtil.reverseGeocode(new Geocoder(BaseLocationActivity.this),
                        location.getLatitude(), location.getLongitude());
            }

            @Override
            protected void onPostExecute(String address) {
                if (address != null) {
                    gotLocationAddress(address);
                }
            }
        }.execute();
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

    protected abstract void gotLocationCoordinates(Location location);

    protected abstract void gotLocationAddress(String address);
}
