/*
 * Builds a feed URL for each request from the current location and runs the fetch on a new thread
 * through WeatherFetchTask. A URL can ask for current conditions, one date, or a count of days.
 * conditionCodeToWeatherCondition maps the numeric weather codes in responses to WeatherCondition
 * by searching fixed sorted code lists. Fetch tasks post their results to the handler field.
 */
package com.vm.android.weather;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.vm.android.util.DateUtils;
import com.vm.android.weather.model.WeatherCondition;
import com.vm.android.weather.model.WeatherRequest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Arrays;

public final class WorldWeatherOnlineProvider extends LocationWeatherProvider
{
    public WorldWeatherOnlineProvider(final Context context)
    {
        super(context);
    }
    
    // code lists must stay sorted for the binary searches below
    static final int[] CLEAR_CODES = new int[] { 113 };
    static final int[] PARTLY_CLOUDY_CODES = new int[] { 116, 119 };
    static final int[] OVERCAST_CODES = new int[] { 122, 143, 248, 260 };
    static final int[] RAIN_CODES = new int[] { 176,185,263,266,281,293,296,299,302,305,311,314,350,353,356,374,377 };
    static final int[] STORM_CODES = new int[] { 200,284,308,359,386, 389 };
    static final int[] SNOW_CODES = new int[] { 179,227,230,323,326,329,332,335,338,368,371,392,395 };
    static final int[] SLEET_CODES = new int[] { 182,317,320,362,365 };
    
    /**
     * binarySearch gives a non-negative index only on a hit. The lists are tried in order and the
     * first match wins: 296 misses the first three lists, is found in RAIN_CODES and gives Rain.
     */
    static WeatherCondition conditionCodeToWeatherCondition(int code)
    {
        if (Arrays.binarySearch(CLEAR_CODES, code) >= 0) {
            return WeatherCondition.Clear;
        }
        
        if (Arrays.binarySearch(PARTLY_CLOUDY_CODES, code) >= 0) {
            return WeatherCondition.Cloudy;
        }
        
        if (Arrays.binarySearch(OVERCAST_CODES, code) >= 0) {
            return WeatherCondition.Overcast;
        }
        
        if (Arrays.binarySearch(RAIN_CODES, code) >= 0) {
            return WeatherCondition.Rain;
        }
        
        if (Arrays.binarySearch(STORM_CODES, code) >= 0) {
            return WeatherCondition.Storm;
        }
        
        if (Arrays.binarySearch(SNOW_CODES, code) >= 0) {
            return WeatherCondition.Snow;
        }
        
        if (Arrays.binarySearch(SLEET_CODES, code) >= 0) {
            return WeatherCondition.Sleet;
        }
        
        // unknown codes are treated as cloudy
        return WeatherCondition.Cloudy;
    }
    
    @Override
    protected final void executeRequest(final WeatherRequest r, final Location location, final WeatherSink sink)
    {
        try {               
            String url = null;
            
            if (r.isCurrentConditions()) 
            {
                // Coordinates are formatted to strings first, so MessageFormat does not apply its
                // own locale number formatting to them. For example, 48.1372 becomes "48.14".
                url = MessageFormat.format("{0}&q={1},{2}&num_of_days=0&fx=no&tp=3", 
                        "http://www.worldweatheronline.com/feed/premium-weather-v2.ashx?key=API_KEY_PLACEHOLDER_00&feedkey=FEED_KEY_PLACEHOLDER_0&format=json", 
                        DECIMAL_FORMAT.format(location.getLatitude()), 
                        DECIMAL_FORMAT.format(location.getLongitude()));
            } 
            else 
            {    
                // A request with a date asks for that day, formatted by DateUtils. Otherwise
                // getDays sets the number of days.
                if (r.getDate() != null) 
                {
                    url = MessageFormat.format("{0}&q={1},{2}&date={3}&tp=24", 
                        "http://www.worldweatheronline.com/feed/premium-weather-v2.ashx?key=API_KEY_PLACEHOLDER_00&feedkey=FEED_KEY_PLACEHOLDER_0&format=json", 
                        DECIMAL_FORMAT.format(location.getLatitude()), 
                        DECIMAL_FORMAT.format(location.getLongitude()), 
                        DateUtils.formatDate(r.getDate()));
                } 
                else 
                {            
                    // getDays goes through MessageFormat's default-locale number formatting,
                    // unlike the coordinates, which are already strings.
                    url = MessageFormat.format("{0}&q={1},{2}&num_of_days={3}&tp=24", 
                        "http://www.worldweatheronline.com/feed/premium-weather-v2.ashx?key=API_KEY_PLACEHOLDER_00&feedkey=FEED_KEY_PLACEHOLDER_0&format=json", 
                        DECIMAL_FORMAT.format(location.getLatitude()), 
                        DECIMAL_FORMAT.format(location.getLongitude()),
                        r.getDays());
                }
            }
            
            // Without a URL or sink, the request ends at once with no retry. Otherwise the new
            // thread's task finishes the request itself.
            if (url != null && sink != null) 
            {
                new Thread(new WeatherFetchTask(this, url, r, sink)).start(); 
            }
            else
            {
                this.finishRequest(r, false);
            }
            
        } catch (Exception ex) {
            // An exception while building the URL or starting the thread ends the request with a
            // retry, so it is queued again.
            Log.e("Weather", "error processing request", ex);
            this.finishRequest(r, true);
        }
    }
    
    /**
     * Keeps up to two fraction digits and drops trailing zeros, so 10.50 prints as 10.5 and 10.0
     * as 10.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##");
    
    static {                        
        // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back. Forcing
        // '.' keeps 52.52 from becoming 52,52, which would clash with the comma that separates
        // latitude and longitude in q.
        DecimalFormatSymbols symbols = DECIMAL_FORMAT.getDecimalFormatSymbols();
                
        symbols.setDecimalSeparator('.');                            
        DECIMAL_FORMAT.setDecimalFormatSymbols(symbols);
    }
    
    /**
     * A Handler made with no arguments binds to the Looper of the thread that constructs the
     * provider, so posted updates run there. That thread must have a Looper, or construction
     * throws.
     */
    Handler handler = new Handler();
}
