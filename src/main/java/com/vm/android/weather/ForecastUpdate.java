/*
 * Carries one day's forecast from the fetch thread; run is posted to the handler and delivers it
 * to the sink on that handler's thread.
 */
package com.vm.android.weather;

import com.vm.android.weather.model.WeatherCondition;

import java.util.Date;

final class ForecastUpdate implements Runnable
{
    final WeatherFetchTask parent;

    /**
     * pressure and humid arrive as -1 and cond as null when the day had no hourly entries.
     */
    ForecastUpdate(WeatherFetchTask parent, WeatherSink sink, Date d, WeatherCondition cond, int maxTemp, int pressure, int humid)
    {
        this.parent = parent;
        this.sink = sink;
        this.date = d;
        this.condition = cond;
        this.maxTemperature = maxTemp;
        this.pressure = pressure;
        this.humidity = humid;
    }

    @Override
    public final void run()
    {
        this.sink.onForecast(this.date, this.condition, this.maxTemperature, this.pressure, this.humidity);
    }

    private final WeatherSink sink;
    private final Date date;
    private final WeatherCondition condition;
    private final int maxTemperature, pressure, humidity;
}
