/*
 * Holds weather requests until a location fix exists, then hands each one to the subclass's
 * executeRequest. requestWeather queues a request and registers for updates on every enabled
 * provider. The first fix reaches onLocationReady through LocationForwarder, which removes the
 * listener and drains the queue. While a request runs it sits in the active list, and
 * finishRequest takes it out and may queue it again. One sink gets the results, or only the
 * location when nothing is pending.
 */
package com.vm.android.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.vm.android.util.StreamUtils;
import com.vm.android.weather.model.WeatherRequest;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Queues weather requests and executes them once a location is known.
 */
public abstract class LocationWeatherProvider implements WeatherSource
{
    private LocationManager locationManager;
    /**
     * True from the time updates are requested until the next fix, so requestWeather registers the
     * listener only once per round.
     */
    private boolean updating = false;
    private Queue<WeatherRequest> pendingRequests = new ConcurrentLinkedQueue<>();
    /**
     * Requests passed to executeRequest that have not yet reached finishRequest; checked so a
     * running request is not queued a second time.
     */
    private List<WeatherRequest> activeRequests = new ArrayList<>();
    private WeatherSink sink;
    final private LocationListener locationListener = new LocationForwarder(this);
    private Context context;
    Location lastLocation;
    
    public LocationWeatherProvider(Context context) {
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        
        if (this.locationManager != null) {
            for (String p : this.locationManager.getProviders(true)) {
                Log.i("Weather", "location provider: " + p);
            }
        }
        
        this.context = context;
    }
    
    /**
     * Opens the URL, reads the whole body as a string and parses it as JSON. Any failure is logged
     * and gives null, and the connection is always disconnected in finally.
     */
    protected static JSONObject fetchJson(String url) 
    {
        HttpURLConnection urlConnection = null;
        
        try {                                    
            URL httpUrl = new URL(url);
            
            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            
            String result = StreamUtils.readString(in);
                        
            return new JSONObject(result);
            
        } catch (Exception e) {
            Log.e("Weather", "Error retrieving weather condition", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return null;

    }  

    final synchronized void onLocationReady()
    {   
        // Removing the listener first makes one fix serve one round of requests; clearing updating
        // lets the next requestWeather start a new round.
        this.locationManager.removeUpdates(this.locationListener);
        this.updating = false;
        
        if (this.lastLocation != null) 
        {
            // With nothing pending, the fix is only reported to the sink as a location change.
            if (!this.pendingRequests.isEmpty()) 
            {
                this.processRequests(this.lastLocation);
            } else {
                WeatherSink currentSink = this.sink;
                if (currentSink != null) {
                    currentSink.onLocationChanged(this.lastLocation);
                }
            }
        }
    }
    
    private synchronized void processRequests(Location l)
    {
        Log.i("Weather", "execute requests: " + this.pendingRequests.size());
        
        // A request polled while no sink is attached is discarded; otherwise it is marked active
        // before it runs.
        while (!this.pendingRequests.isEmpty()) 
        {
            WeatherRequest r = this.pendingRequests.poll();
            if (this.sink != null) 
            {
                this.activeRequests.add(r);
                this.executeRequest(r, l, this.sink);
            }
        }
    }

    private synchronized void queueRequest(WeatherRequest r)
    {
        // Compares with the request's equals, so asking again for a request that is pending or
        // running adds no second fetch.
        if (!this.pendingRequests.contains(r) && !this.activeRequests.contains(r)) {
            this.pendingRequests.add(r);
            
        } else {
            Log.i("Weather", "request already exists");
        }        
    }
    
    /**
     * Queues the request and, unless they already run, starts location updates from the enabled
     * providers on the calling thread's Looper. Queued requests go out on the next fix.
     */
    public final synchronized void requestWeather(WeatherRequest request)
    {
        this.queueRequest(request);

        if (!this.updating) {
            this.updating = true;
            for (String p : this.locationManager.getProviders(true)) {
                this.locationManager.requestLocationUpdates(p, 0, 0, this.locationListener);
            }
        }
    }

    protected abstract void executeRequest(WeatherRequest r, Location location, WeatherSink sink);
    
    protected final synchronized void finishRequest(WeatherRequest r, boolean retry)
    {        
        // Called from the fetch thread when a request ends. A retried request is flagged and
        // queued again, but nothing here restarts location updates, so it waits for a fix that a
        // later requestWeather brings.
        this.activeRequests.remove(r);
        
        if (retry) {
            r.markRetry();
            this.queueRequest(r);
        }        
    }
    
    @Override
    public final void addSink(WeatherSink sink)
    {
        // Replaces any earlier sink; only one is held.
        this.sink = sink;
    }
    
    @Override
    public final void removeSink(WeatherSink sink)
    {
        // Clears the sink only when the given one is the one held.
        if (this.sink == sink) {
            this.sink = null;
        }
    }

}
