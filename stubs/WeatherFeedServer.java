/*
 * Stand-in for the weather feed server that WorldWeatherOnlineProvider reads, which can't be
 * reached here. JDK alone: java stubs/WeatherFeedServer.java PORT
 *
 * It listens on localhost and answers the feed path whether it is asked directly or as an HTTP
 * proxy (the JVM's http.proxyHost=localhost, http.proxyPort=PORT), so the library's URLs stay as
 * written. The weather is made from the request: temperature from the latitude and the day of the
 * year, pressure, humidity and the weather code from the day and the place.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the feed path on the loopback port named by the first argument with JSON made from the
 * query. Unlike the real feed, which reports observed and forecast weather, every value here is
 * computed: temperature from the latitude, the day of the year and a daily swing, pressure and
 * humidity from the day and the place, and the weather code picked from one of two fixed lists by
 * the day and the rounded coordinates, so one query on one day always gives the same answer.
 */
public class WeatherFeedServer
{
    static final String PATH = "/feed/premium-weather-v2.ashx";
    static final int MAX_DAYS = 14;
    /** Weather codes that the provider maps, for days above and below freezing. */
    static final int[] MILD_CODES = { 113, 116, 119, 122, 143, 176, 296, 302, 200, 389 };
    static final int[] COLD_CODES = { 113, 116, 122, 179, 227, 326, 338, 182, 317, 392 };

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(PATH, WeatherFeedServer::answer);
        server.start();
        System.out.println("weather feed stand-in on localhost:" + server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange) throws IOException
    {
        String body = respond(query(exchange.getRequestURI().getRawQuery()), LocalDate.now());
        System.out.println(exchange.getRequestURI().getRawQuery() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw)
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String respond(Map<String, String> params, LocalDate today)
    {
        String[] q = params.getOrDefault("q", "").split(",");
        double lat, lon;
        try {
            if (q.length != 2) {
                throw new NumberFormatException();
            }
            lat = Double.parseDouble(q[0]);
            lon = Double.parseDouble(q[1]);
        } catch (NumberFormatException e) {
            return error("Unable to find any matching weather location to the query submitted!");
        }

        if ("no".equals(params.get("fx"))) {
            double temp = temperature(lat, lon, today);
            return "{\"data\":{\"current_condition\":[{" + String.format(Locale.US, "\"temp_C\":\"%.1f\",", temp)
                    + conditions(lat, lon, today, temp) + "}]}}";
        }

        LocalDate first = today;
        int days;
        if (params.containsKey("date")) {
            try {
                first = LocalDate.parse(params.get("date"));
            } catch (DateTimeParseException e) {
                return error("Invalid date: " + params.get("date"));
            }
            if (first.isBefore(today) || first.isAfter(today.plusDays(MAX_DAYS))) {
                return error("The date must lie between today and " + MAX_DAYS + " days ahead");
            }
            days = 1;
        } else {
            try {
                days = Integer.parseInt(params.getOrDefault("num_of_days", "1"));
            } catch (NumberFormatException e) {
                days = -1;
            }
            if (days < 0 || days > MAX_DAYS) {
                return error("num_of_days must be from 0 to " + MAX_DAYS);
            }
        }

        StringBuilder weather = new StringBuilder();
        for (int i = 0; i < days; i++) {
            LocalDate day = first.plusDays(i);
            double temp = temperature(lat, lon, day);
            weather.append(i == 0 ? "" : ",").append("{\"date\":\"").append(day)
                    .append(String.format(Locale.US, "\",\"maxtempC\":\"%.0f\",\"hourly\":[{", temp + 4))
                    .append(conditions(lat, lon, day, temp)).append("}]}");
        }
        return "{\"data\":{\"weather\":[" + weather + "]}}";
    }

    /** Warmest near the equator and in each hemisphere's summer, and a little different each day. */
    static double temperature(double lat, double lon, LocalDate day)
    {
        double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 196) / 365.0);
        return 30 - 0.4 * Math.abs(lat) + 0.2 * lat * season + 3 * Math.sin(day.toEpochDay() * 1.3 + lon / 20);
    }

    static String conditions(double lat, double lon, LocalDate day, double temperature)
    {
        long n = day.toEpochDay();
        int pressure = (int) Math.round(1013 + 15 * Math.sin(n * 0.9 + lon / 10));
        int humidity = (int) Math.round(60 + 30 * Math.cos(n * 0.7 + lat / 10));
        int[] codes = temperature < 1 ? COLD_CODES : MILD_CODES;
        int code = codes[(int) Math.floorMod(n * 31 + Math.round(lat) * 7 + Math.round(lon) * 3, (long) codes.length)];
        return "\"pressure\":\"" + pressure + "\",\"humidity\":\"" + humidity + "\",\"weatherCode\":\"" + code + "\"";
    }

    static String error(String msg)
    {
        return "{\"data\":{\"error\":[{\"msg\":\"" + msg + "\"}]}}";
    }
}
