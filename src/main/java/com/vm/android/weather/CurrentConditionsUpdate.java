/*
 * Carries one set of current readings from the fetch thread to the handler's thread, where run
 * passes them to the sink unchanged.
 */
package com.vm.android.weather;

import com.vm.android.weather.model.WeatherCondition;

final class CurrentConditionsUpdate implements Runnable
{
    /**
     * The fetch task that built this update; nothing in this class reads it.
     */
    final WeatherFetchTask parent;

    CurrentConditionsUpdate(WeatherFetchTask parent, WeatherSink sink, WeatherCondition cond, int temp, int press, int hum)
    {
        this.parent = parent;
        this.sink = sink;
        this.condition = cond;
        this.temperature = temp;
        this.pressure = press;
        this.humidity = hum;
    }

    @Override
    public final void run()
    {
        this.sink.onCurrentConditions(this.condition, this.temperature, this.pressure, this.humidity);
    }

    private final WeatherSink sink;
    private final WeatherCondition condition;
    private final int temperature, pressure, humidity;
}
