/*
 * Tests the provider against a local HTTP server that stands in for the feed. setUp starts the
 * server, points the JVM's HTTP proxy at it and attaches a RecordingSink. Each test queues feed
 * answers and makes requests, then gives a fix and calls settle to wait for the fetch threads and
 * pump the main Looper. The server records every URL it is asked for, so tests can assert both the
 * exact query the provider built and the ordered updates the sink got. Fetch counts passed to fix
 * and settle are totals since setUp, not counts per call.
 */
package com.vm.android.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.vm.android.util.DateUtils;
import com.vm.android.weather.model.WeatherCondition;
import com.vm.android.weather.model.WeatherRequest;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the jobs as an app joins them: a provider, a sink, requestWeather and a fix from the
 * LocationManager shadow. The feed is a local server reached through the JVM's proxy settings, so
 * the URLs stay as the provider writes them.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldWeatherOnlineProviderTest
{
    /**
     * The expected URL prefix; each test adds the q= value and the parameters for its kind of
     * request.
     */
    private static final String BASE = "http://www.worldweatheronline.com/feed/premium-weather-v2.ashx?key=API_KEY_PLACEHOLDER_00&feedkey=FEED_KEY_PLACEHOLDER_0&format=json";
    /**
     * Written with single quotes, which the server turns into double quotes. The provider
     * truncates the values, so 12.7, 1013.9 and -0.5 reach the sink as 12, 1013 and 0, and code
     * 296 becomes Rain.
     */
    private static final String CURRENT = "{'data':{'current_condition':[{'temp_C':'12.7','pressure':'1013.9','humidity':'-0.5','weatherCode':'296'}]}}";

    /** Answers each fetch with the next queued body ("500" answers HTTP 500) and records its URL. */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    /**
     * Copy-on-write, because the server thread adds to it while the test thread reads its size and
     * entries.
     */
    private final List<String> urls = new CopyOnWriteArrayList<>();
    private HttpServer feed;
    private WorldWeatherOnlineProvider provider;
    private LocationManager locationManager;

    private final RecordingSink sink = new RecordingSink();

    /**
     * Turns each callback into one string, so a test can compare the whole ordered list of updates
     * at once.
     */
    private static final class RecordingSink implements WeatherSink
    {
        final List<String> updates = new ArrayList<>();

        @Override
        public void onCurrentConditions(WeatherCondition condition, int temperature, int pressure, int humidity) {
            updates.add("current " + condition + " " + temperature + " " + pressure + " " + humidity);
        }

        @Override
        public void onForecast(Date date, WeatherCondition condition, int maxTemperature, int pressure, int humidity) {
            updates.add("forecast " + DateUtils.formatDate(date) + " " + condition + " " + maxTemperature + " " + pressure + " " + humidity);
        }

        @Override
        public void onLocationChanged(Location location) {
            updates.add("location " + location.getLatitude() + "," + location.getLongitude());
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // The provider's number format is made under a comma locale; q= must still use points.
        Locale.setDefault(Locale.GERMANY);
        // Port 0 lets the system choose a free port; it is read back below for the proxy setting.
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> {
            // Through a proxy the request line carries the absolute URL, so this records the full
            // URL the provider built, which can be compared with BASE.
            urls.add(exchange.getRequestURI().toString());
            String body = answers.poll();
            // With no queued body the answer is an empty 200 response.
            byte[] bytes = (body == null ? "" : body.replace('\'', '"')).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("500".equals(body) ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        feed.start();
        // From here on, the JVM's plain HTTP requests go to the local server, whatever host their
        // URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));

        Application app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        provider = new WorldWeatherOnlineProvider(app);
        provider.addSink(sink);
    }

    @After
    public void tearDown()
    {
        feed.stop(0);
        // Cleared so that later tests do not use a proxy whose server has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static Location location(double lat, double lon)
    {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /**
     * Gives the device's fix, waits until the feed has answered that many fetches in all and their
     * threads are done, and runs the posted updates. The fix comes from the passive provider: the
     * shadow hands a fix from any other provider to the passive registration as well, and keeps
     * that second delivery after removeUpdates, where a device drops it.
     */
    private void fix(int fetches) throws Exception
    {
        shadowOf(locationManager).simulateLocation(LocationManager.PASSIVE_PROVIDER, location(51.50734, -0.12776));
        settle(fetches);
    }

    private void settle(int fetches) throws Exception
    {
        // Runs any work queued on the main Looper before waiting for the fetches.
        shadowOf(Looper.getMainLooper()).idle();

        // Waits up to about 5 s (500 × 10 ms) for the total URL count to reach fetches.
        for (int i = 0; i < 500 && urls.size() < fetches; i++) {
            Thread.sleep(10);
        }
        // A recorded URL only shows that the request arrived, not that its answer has been parsed.
        // So each thread whose stack mentions WeatherFetchTask is joined, for up to 5 s each.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(t.getValue()).contains(WeatherFetchTask.class.getName())) {
                t.getKey().join(5000);
            }
        }
        // Delivers the results that the finished fetches posted back to the main Looper, where the
        // sink is called.
        shadowOf(Looper.getMainLooper()).idle();
        // The count must equal the total, not merely reach it, so an extra fetch fails here too.
        assertEquals(fetches, urls.size());
    }

    @Test
    public void currentConditionsReachTheSinkTruncated() throws Exception
    {
        answers.add(CURRENT);
        provider.requestWeather(WeatherRequest.currentConditions());
        fix(1);

        // 51.50734 and -0.12776 are rounded to two decimals with points, despite the German
        // default locale. A current-conditions request sends num_of_days=0, fx=no and tp=3.
        assertEquals(BASE + "&q=51.51,-0.13&num_of_days=0&fx=no&tp=3", urls.get(0));
        // A cast to int truncates toward zero, so a humidity of -0.5 gives 0, not -1.
        assertEquals(Arrays.asList("current Rain 12 1013 0"), sink.updates);
    }

    @Test
    public void forecastGivesEachDayWithDefaultsWithoutHourlyAndSkipsBadDates() throws Exception
    {
        // Only the first hourly entry counts for a day: 1020, 81 and 113 give Clear. A day with no
        // hourly list, or an empty one, gets a null condition and -1 for pressure and humidity.
        // The entry whose date does not parse is dropped.
        answers.add("{'data':{'weather':["
                + "{'date':'2026-12-15','maxtempC':'8.6','hourly':[{'pressure':'1020','humidity':'81','weatherCode':'113'},{'pressure':'990','humidity':'20','weatherCode':'338'}]},"
                + "{'date':'2026-12-16','maxtempC':'6'},"
                + "{'date':'2026-12-17','maxtempC':'5','hourly':[]},"
                + "{'date':'someday','maxtempC':'4'}]}}");
        provider.requestWeather(WeatherRequest.forecast(4));
        fix(1);

        // A forecast by day count sends num_of_days and tp=24, and no fx.
        assertEquals(BASE + "&q=51.51,-0.13&num_of_days=4&tp=24", urls.get(0));
        assertEquals(Arrays.asList("forecast 2026-12-15 Clear 8 1020 81", "forecast 2026-12-16 null 6 -1 -1",
                "forecast 2026-12-17 null 5 -1 -1"), sink.updates);
    }

    @Test
    public void forecastForOneDate() throws Exception
    {
        answers.add("{'data':{'weather':[{'date':'2026-12-20','maxtempC':'3','hourly':[{'pressure':'1001','humidity':'90','weatherCode':'371'}]}]}}");
        provider.requestWeather(WeatherRequest.forecast(DateUtils.parseDate("2026-12-20")));
        fix(1);

        // A forecast for one date sends date= in place of num_of_days.
        assertEquals(BASE + "&q=51.51,-0.13&date=2026-12-20&tp=24", urls.get(0));
        assertEquals(Arrays.asList("forecast 2026-12-20 Snow 3 1001 90"), sink.updates);
    }

    /** Later fixes go straight to the listener that requestWeather registered, as a device's would. */
    @Test
    public void failedFetchAndFeedErrorAreRetriedOnTheNextFixMalformedJsonIsNotAndNoneIsQueuedTwice() throws Exception
    {
        // Answers in fetch order: an HTTP 500, a feed error body, then JSON whose temperature does
        // not parse.
        answers.add("500");
        answers.add("{'data':{'error':[{'msg':'Unable to find any matching weather location'}]}}");
        answers.add("{'data':{'current_condition':[{'temp_C':'warm'}]}}");

        provider.requestWeather(WeatherRequest.currentConditions());
        // This equal second request is not queued again, so the first fix makes only one fetch.
        provider.requestWeather(WeatherRequest.currentConditions());
        LocationListener listener = shadowOf(locationManager).getLocationUpdateListeners().get(0);
        fix(1);
        // The second and third fixes refetch, after the 500 and after the feed error. The
        // malformed answer is not retried, so the fourth fix makes no fetch and the total stays at
        // 3; that fix, with nothing queued, reaches the sink as a location.
        for (int fetches = 2; fetches <= 4; fetches++) {
            listener.onLocationChanged(location(51.50734, -0.12776));
            settle(Math.min(fetches, 3));
        }

        // The third fetch repeats the first request's URL.
        assertEquals(urls.get(0), urls.get(2));
        assertEquals(Arrays.asList("location 51.50734,-0.12776"), sink.updates);
    }

    @Test
    public void addSinkReplacesRemoveSinkClearsOnlyTheAttachedOneAndRequestsWithoutSinkAreDropped() throws Exception
    {
        RecordingSink other = new RecordingSink();
        answers.add(CURRENT);
        // addSink replaces sink with other, so removing sink afterwards leaves other attached.
        provider.addSink(other);
        provider.removeSink(sink);
        provider.requestWeather(WeatherRequest.currentConditions());
        fix(1);

        assertEquals(Arrays.asList("current Rain 12 1013 0"), other.updates);
        assertEquals(Arrays.asList(), sink.updates);

        provider.removeSink(other);
        // With no sink attached the request is dropped: the next fix makes no fetch, and the total
        // stays at 1.
        provider.requestWeather(WeatherRequest.forecast(2));
        fix(1);
        provider.addSink(sink);
        provider.requestWeather(WeatherRequest.currentConditions());
        // Only the new request is fetched, which brings the total to 2. No answer is queued, so
        // the server replies with an empty body.
        fix(2);
    }

    @Test
    public void nullFixIsIgnoredAndFixWithNothingQueuedReachesTheSink() throws Exception
    {
        answers.add(CURRENT);
        provider.requestWeather(WeatherRequest.currentConditions());
        LocationListener listener = shadowOf(locationManager).getLocationUpdateListeners().get(0);

        // A null fix makes no fetch and leaves the request queued for the next fix.
        listener.onLocationChanged((Location) null);
        fix(1);
        // The queue is empty after the fetch, so this fix goes to the sink as a location update.
        listener.onLocationChanged(location(48.85, 2.35));

        assertEquals(Arrays.asList("current Rain 12 1013 0", "location 48.85,2.35"), sink.updates);
    }

    @Test
    public void feedCodesMapToConditionsAndUnknownCodesAreCloudy()
    {
        StringBuilder mapped = new StringBuilder();
        // Two codes for each condition, plus 999 to show what an unknown code falls back to.
        for (int code : new int[] { 113, 116, 119, 122, 260, 176, 377, 200, 389, 179, 395, 182, 365, 999 }) {
            mapped.append(code).append(' ').append(WorldWeatherOnlineProvider.conditionCodeToWeatherCondition(code)).append(", ");
        }
        assertEquals("113 Clear, 116 Cloudy, 119 Cloudy, 122 Overcast, 260 Overcast, 176 Rain, 377 Rain, 200 Storm, 389 Storm, "
                + "179 Snow, 395 Snow, 182 Sleet, 365 Sleet, 999 Cloudy, ", mapped.toString());
    }
}
