/*
 * Runs on its own thread to fetch one weather URL, parse the reply and post current-condition and
 * daily forecast updates to the provider's handler. Every path ends in the provider's
 * finishRequest. A missing response or an error object from the service asks for a retry. A parse
 * failure or any other exception ends the request without one. Updates posted before a failure
 * still reach the sink.
 */
package com.vm.android.weather;

import android.util.Log;

import com.vm.android.util.DateUtils;
import com.vm.android.weather.model.WeatherCondition;
import com.vm.android.weather.model.WeatherRequest;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WeatherFetchTask implements Runnable
{
    final WorldWeatherOnlineProvider owner;

    WeatherFetchTask(WorldWeatherOnlineProvider owner, String url, WeatherRequest r, WeatherSink sink)
    {
        this.owner = owner;
        this.url = url;
        this.request = r;
        this.sink = sink;
    }
    
    @Override
    public final void run()
    {
        // skip the base url so the keys are not logged
        Log.i("Weather", "Retrieving weather: " + this.url.substring(133));
        
        JSONObject resp = LocationWeatherProvider.fetchJson(url);
        
        Log.i("Weather", "Retrieved weather: " + resp);
        
        boolean retry = false;
        
        // This return is outside the try, so finishRequest runs once, with a retry.
        if (resp == null) 
        {
            this.owner.finishRequest(this.request, true);
            return;
        }
        
        try 
        {
            JSONObject data = resp.getJSONObject("data");
            
            // Setting retry before the return makes the finally block queue the request again.
            if (data.has("error")) {
                Log.e("Weather", "Error retrieving weather from WWO: " + data.getJSONArray("error").getJSONObject(0).getString("msg"));
                retry = true;
                return;
            }
            
            if (data.has("current_condition")) 
            {
                // Only the first current_condition entry is used. Readings are parsed as doubles
                // and cast to int, which cuts toward zero, so a temp_C of -2.7 gives -2.
                JSONObject w =  data.getJSONArray("current_condition").getJSONObject(0);
                
                int temp = (int) w.getDouble("temp_C");
                int press = (int) w.getDouble("pressure");
                int hum = (int) w.getDouble("humidity");
                
                WeatherCondition cond = WorldWeatherOnlineProvider.conditionCodeToWeatherCondition(w.getInt("weatherCode"));
                      
                
                // Posting moves delivery to the handler's thread instead of calling the sink from
                // this fetch thread.
                this.owner.handler.post(new CurrentConditionsUpdate(this, sink, cond, temp, press, hum));
            }

            if (data.has("weather")) {
                JSONArray all = data.getJSONArray("weather");
                
                for (int i=0, iTop=all.length(); i<iTop; i++) 
                {
                    JSONObject w = all.getJSONObject(i);
                    
                    Date d = DateUtils.parseDate(w.getString("date"));
                    
                    // A day whose date parses to null is skipped, and the loop still posts the
                    // other days.
                    if (d != null)
                    {
                        int maxTemp = (int) w.getDouble("maxtempC");                                                
                        // The defaults -1 and null stay when hourly data is absent. Otherwise only
                        // the first hourly entry of the day fills them.
                        int pressure = -1, humid = -1;
                        WeatherCondition cond = null;
                        
                        if (w.has("hourly")) {
                            JSONArray hourly = w.getJSONArray("hourly");
                            
                            if (hourly.length() > 0) 
                            {
                                JSONObject firstHour = hourly.getJSONObject(0);
                            
                                pressure = (int) firstHour.getDouble("pressure");
                                humid = (int) firstHour.getDouble("humidity");
                                cond = WorldWeatherOnlineProvider.conditionCodeToWeatherCondition(firstHour.getInt("weatherCode"));
                            }
                        }                                                                        
                        
                        this.owner.handler.post(new ForecastUpdate(this, sink, d, cond, maxTemp, pressure, humid));   
                    }
                }
            }
            
        } 
        catch (JSONException e) 
        {
            Log.e("Weather", "error reading json", e);
            retry = false;
        } 
        catch (Exception ex) 
        {
            Log.e("Weather", "error processing request", ex);
            retry = false;
        } 
        finally
        {
            // finish request no matter what
            this.owner.finishRequest(this.request, retry);
        }
    }
    
    private final String url;
    private final WeatherRequest request;
    private final WeatherSink sink;
}
