/*
 * Receives weather results: current readings, one forecast day per call, or a bare location change
 * when no request is waiting.
 */
package com.vm.android.weather;

import android.location.Location;

import com.vm.android.weather.model.WeatherCondition;

import java.util.Date;

/**
 * A sink for weather updates
 * 
 */
public interface WeatherSink
{
    void onCurrentConditions(WeatherCondition condition, int temperature, int pressure, int humidity);
    void onForecast(Date date, WeatherCondition condition, int maxTemperature, int pressure, int humidity);
    void onLocationChanged(Location location);
}
