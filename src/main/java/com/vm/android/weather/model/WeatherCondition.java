/*
 * Seven values; the provider maps feed codes it does not know to Cloudy.
 */
package com.vm.android.weather.model;

/**
 * The conditions a provider reports, as WorldWeatherOnlineProvider maps its feed codes.
 */
public enum WeatherCondition
{
    Clear, Cloudy, Overcast, Rain, Storm, Snow, Sleet
}
