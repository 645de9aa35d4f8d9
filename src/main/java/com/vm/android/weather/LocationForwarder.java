/*
 * Receives location callbacks for LocationWeatherProvider. A non-null fix is stored as the
 * provider's last location, and then onLocationReady runs, which stops updates and sends the
 * queued requests. Status and enable changes are only logged.
 */
package com.vm.android.weather;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.text.MessageFormat;

final class LocationForwarder implements LocationListener {
    final LocationWeatherProvider owner;

    LocationForwarder(LocationWeatherProvider provider)
    {
        this.owner = provider;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // called when a new location is found
        Log.i("Weather", "Location changed");

        // A null location is ignored, so the listener stays registered until a real fix arrives.
        if (location != null) {
            this.owner.lastLocation = location;
            this.owner.onLocationReady();
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i("Weather", MessageFormat.format("Location provider {0} status changed to {1}", provider, status));
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Log.i("Weather", "Location provider enabled");
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Log.i("Weather", "Location provider disabled");
    }
}
