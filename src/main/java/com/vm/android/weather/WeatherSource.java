/*
 * Lets a caller attach or detach a weather sink.
 */
package com.vm.android.weather;

public interface WeatherSource
{
    void addSink(WeatherSink sink);
    void removeSink(WeatherSink sink);
}
