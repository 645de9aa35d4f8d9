/*
 * Drives the provider end to end: the three requests are made before any location exists, so they
 * wait until the simulated GPS fix lets the provider fetch them. The main Looper is then pumped
 * until the sink has counted the expected number of weather updates, or until the time runs out.
 */
package com.vm.android.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.vm.android.util.DateUtils;
import com.vm.android.weather.model.WeatherCondition;
import com.vm.android.weather.model.WeatherRequest;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the library as an app would, on Robolectric: a provider on the main Looper, a sink that
 * prints each update, requests for current conditions, a forecast of N days and one date, then the
 * device's fix. Run with -Dtest=WeatherExample -Dlat= -Dlon= -Ddays= -Ddate=yyyy-MM-dd.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherExample
{
    /**
     * Counts current and forecast callbacks only, not location callbacks; the wait loop at the end
     * stops once this reaches days + 2.
     */
    private int updates = 0;

    @Test
    public void run() throws Exception
    {
        // Sends Android Log output to standard out, so the library's log lines appear beside the
        // printed updates.
        ShadowLog.stream = System.out;
        double lat = Double.parseDouble(System.getProperty("lat", "51.5"));
        double lon = Double.parseDouble(System.getProperty("lon", "-0.13"));
        int days = Integer.parseInt(System.getProperty("days", "3"));
        // With no -Ddate, today's date is formatted and parsed back, which gives today at local
        // midnight.
        Date date = DateUtils.parseDate(System.getProperty("date", DateUtils.formatDate(new Date())));

        // the app's part
        Application app = RuntimeEnvironment.getApplication();
        WorldWeatherOnlineProvider provider = new WorldWeatherOnlineProvider(app);
        // Registered before the requests, so every update they produce has somewhere to go.
        provider.addSink(new WeatherSink() {
            @Override
            public void onCurrentConditions(WeatherCondition condition, int temperature, int pressure, int humidity) {
                updates++;
                System.out.println("current: " + condition + ", " + temperature + " C, " + pressure + " hPa, " + humidity + "% humidity");
            }

            @Override
            public void onForecast(Date date, WeatherCondition condition, int maxTemperature, int pressure, int humidity) {
                updates++;
                System.out.println("forecast " + DateUtils.formatDate(date) + ": " + condition + ", max " + maxTemperature + " C, " + pressure + " hPa, " + humidity + "% humidity");
            }

            @Override
            public void onLocationChanged(Location location) {
                System.out.println("location: " + location.getLatitude() + ", " + location.getLongitude());
            }
        });
        // These requests are held until the fix below; none of them fetches yet.
        provider.requestWeather(WeatherRequest.currentConditions());
        provider.requestWeather(WeatherRequest.forecast(days));
        provider.requestWeather(WeatherRequest.forecast(date));

        // the device's part
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands this fix to the location listeners registered with the system service,
        // which starts the queued fetches.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // Expects one current update, days forecasts and one dated forecast: with days=3 it waits
        // for 5 updates. It stops after 100 rounds of about 50 ms, roughly 5 s, whether or not all
        // of them arrived.
        for (int i = 0; i < 100 && updates < days + 2; i++) {
            // Idling runs the work posted to the main Looper, where results reach the sink. The
            // sleep gives the fetch threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
