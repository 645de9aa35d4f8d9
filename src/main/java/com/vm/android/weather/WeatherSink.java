package com.vm.android.weather;

/**
 * A sink for weather updates
 * 
 */
public interface WeatherSink
{
}
