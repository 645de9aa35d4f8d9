/*
 * Declares an empty final class with no members.
 */
package com.vm.android.weather;

public final class WeatherDefaults {
}
