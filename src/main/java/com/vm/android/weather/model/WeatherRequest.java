/*
 * Made only by the three factories. Each factory sets one of the flag, the day count or the date
 * and leaves the others at false, 0 and null. The retry mark is the only field that can change
 * after construction.
 */
package com.vm.android.weather.model;

import java.util.Date;

/**
 * Asks for current conditions, a forecast of a number of days, or the forecast for one date. Two
 * requests of the same kind, date and days are equal; the retry mark takes no part.
 */
public final class WeatherRequest
{
    private final boolean currentConditions;
    private final int days;
    private final Date date;
    private boolean retry = false;

    private WeatherRequest(boolean currentConditions, int days, Date date)
    {
        this.currentConditions = currentConditions;
        this.days = days;
        this.date = date;
    }

    public static WeatherRequest currentConditions()
    {
        return new WeatherRequest(true, 0, null);
    }

    public static WeatherRequest forecast(int days)
    {
        return new WeatherRequest(false, days, null);
    }

    public static WeatherRequest forecast(Date date)
    {
        return new WeatherRequest(false, 0, date);
    }

    public boolean isCurrentConditions()
    {
        return this.currentConditions;
    }

    /**
     * Null unless the request asks for one date.
     */
    public Date getDate()
    {
        return this.date;
    }

    public int getDays()
    {
        return this.days;
    }

    /**
     * Marks a request that was put back after a failure.
     */
    public void markRetry()
    {
        this.retry = true;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof WeatherRequest)) {
            return false;
        }

        WeatherRequest r = (WeatherRequest)o;
        // Dates compare to the millisecond, so two Dates on the same day but at different times
        // make different requests.
        return this.currentConditions == r.currentConditions && this.days == r.days
                && (this.date == null ? r.date == null : this.date.equals(r.date));
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal requests hash alike. For example,
        // currentConditions() gives 31 and forecast(3) gives 0 + 17*3 + 0 = 51.
        return (this.currentConditions ? 31 : 0) + 17 * this.days + (this.date == null ? 0 : this.date.hashCode());
    }
}
