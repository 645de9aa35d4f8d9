/*
 * Exposes one fixed int id as a public constant.
 */
package com.vm.android.weather;

public final class WeatherResourceIds {
    // resource id
    public static final int weatherIconRes = 2130903077;
}
