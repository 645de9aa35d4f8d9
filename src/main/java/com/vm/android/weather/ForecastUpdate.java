package com.vm.android.weather;

import com.vm.android.weather.model.WeatherCondition;

import java.util.Date;

/**
 * Carries one forecast day to the handler thread. Pressure and humidity are -1, and condition is
 * null, when that day had no hourly entries.
 */
final class ForecastUpdate implements Runnable
{
    final WeatherFetchTask parent;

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
        WeatherSink sink = this.sink;
        Date date = this.date;
        WeatherCondition condition = this.condition;
        int maxTemperature = this.maxTemperature;
        int pressure = this.pressure;
        int humidity = this.humidity;
        sink.onForecast(date, condition, maxTemperature, pressure, humidity);
    }

    private final WeatherSink sink;
    private final Date date;
    private final WeatherCondition condition;
    private final int maxTemperature, pressure, humidity;
}
