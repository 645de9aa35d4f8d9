/*
 * Checks under Robolectric that the id in WeatherResourceIds.weatherIconRes resolves to a drawable
 * in the application's merged resources.
 */
package com.vm.android.weather;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherIconTest
{
    @Test
    public void iconIdResolvesToTheLibrarysDrawable()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(context.getResources().getDrawable(WeatherResourceIds.weatherIconRes, null));
    }
}
