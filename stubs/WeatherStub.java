/*
 * Stand-in for the two servers the app calls and that can't be reached here: the
 * OpenWeatherMap 2.5 API (find, weather, forecast/daily) and the stats server's
 * /app/addUpdate.php. Not part of the app: a small local replacement that computes
 * every answer from the request and the cities in the data file.
 *
 * Run: java stubs/WeatherStub.java stubs/cities.tsv target/stats.log   (listens on 127.0.0.1:80)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherStub {

    record City(String name, String country, double lat, double lon, int utcOffset, int id,
                double temp, double[][] daily) {
    }

    static final List<City> cities = new ArrayList<>();
    static Path statsLog;

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            String[] days = f[7].split(" ");
            double[][] daily = new double[days.length][];
            for (int i = 0; i < days.length; i++) {
                String[] d = days[i].split("/");
                daily[i] = new double[] {Double.parseDouble(d[0]), Double.parseDouble(d[1]), Integer.parseInt(d[2])};
            }
            cities.add(new City(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                    Integer.parseInt(f[4]), Integer.parseInt(f[5]), Double.parseDouble(f[6]), daily));
        }
        statsLog = Path.of(args[1]);
        Files.createDirectories(statsLog.toAbsolutePath().getParent());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/data/2.5/", WeatherStub::weatherApi);
        server.createContext("/app/addUpdate.php", WeatherStub::stats);
        server.start();
        System.out.println("WeatherStub listening on 127.0.0.1:80");
    }

    static void weatherApi(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath().substring("/data/2.5/".length());
        String units = q.getOrDefault("units", "");
        if (path.equals("find")) {
            StringBuilder list = new StringBuilder();
            for (City c : cities) {
                if (matches(c, q.getOrDefault("q", ""), true)) {
                    list.append(list.length() > 0 ? "," : "").append("{\"name\":\"").append(c.name()).append('"');
                    if (!c.country().isEmpty()) {
                        list.append(",\"sys\":{\"country\":\"").append(c.country()).append("\"}");
                    }
                    list.append('}');
                }
            }
            send(ex, 200, "{\"cod\":\"200\",\"list\":[" + list + "]}");
            return;
        }
        City city = find(q);
        if (city == null) {
            send(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
        } else if (path.equals("weather")) {
            // Real OpenWeatherMap weather answers carry much more, such as coordinates, a
            // description, humidity, wind, and sunrise and sunset; this one has only the fields
            // shown.
            send(ex, 200, String.format(Locale.ROOT,
                    "{\"name\":\"%s\",\"sys\":{\"country\":\"%s\"},\"weather\":[{\"id\":%d,\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f}}",
                    city.name(), city.country(), city.id(), icon(city, city.id()), temp(city.temp(), units)));
        } else if (path.equals("forecast/daily")) {
            int cnt = Math.min(Integer.parseInt(q.getOrDefault("cnt", "7")), city.daily().length);
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < cnt; i++) {
                double[] d = city.daily()[i];
                list.append(i > 0 ? "," : "").append(String.format(Locale.ROOT,
                        "{\"temp\":{\"day\":%.2f,\"night\":%.2f},\"weather\":[{\"id\":%d,\"icon\":\"%s\"}]}",
                        temp(d[0], units), temp(d[1], units), (int) d[2], icon(null, (int) d[2])));
            }
            send(ex, 200, "{\"cod\":\"200\",\"city\":{\"name\":\"" + city.name() + "\"},\"cnt\":" + cnt
                    + ",\"list\":[" + list + "]}");
        } else {
            send(ex, 404, "{\"cod\":\"404\",\"message\":\"unknown call\"}");
        }
    }

    /** The city named by q ("Name" or "Name,CC"), else the one nearest to lat/lon. */
    static City find(Map<String, String> q) {
        if (q.containsKey("q")) {
            return cities.stream().filter(c -> matches(c, q.get("q"), false)).findFirst().orElse(null);
        }
        if (!q.containsKey("lat") || !q.containsKey("lon")) {
            return null;
        }
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        City nearest = null;
        for (City c : cities) {
            if (nearest == null || distance(c, lat, lon) < distance(nearest, lat, lon)) {
                nearest = c;
            }
        }
        return nearest;
    }

    static boolean matches(City c, String query, boolean prefix) {
        String[] parts = query.split(",", 2);
        String name = parts[0].trim().toLowerCase(Locale.ROOT), cityName = c.name().toLowerCase(Locale.ROOT);
        boolean nameOk = prefix ? !name.isEmpty() && cityName.startsWith(name) : cityName.equals(name);
        return nameOk && (parts.length < 2 || c.country().equalsIgnoreCase(parts[1].trim()));
    }

    static double distance(City c, double lat, double lon) {
        double dLon = Math.abs(c.lon() - lon) % 360;
        return Math.hypot(c.lat() - lat, Math.min(dLon, 360 - dLon));
    }

    /** metric: °C as stored; imperial: °F; no units: Kelvin. */
    static double temp(double celsius, String units) {
        return switch (units) {
            case "metric" -> celsius;
            case "imperial" -> celsius * 9 / 5 + 32;
            default -> celsius + 273.15;
        };
    }

    /** The API's icon code: a picture for the condition, "d" or "n" by the city's local time now. */
    static String icon(City city, int id) {
        String code = switch (id / 100) {
            case 2 -> "11";
            case 3 -> "09";
            case 5 -> "10";
            case 6 -> "13";
            case 7 -> "50";
            // OpenWeatherMap gives 03 for 802, 13 for 511 and 09 for 520 to 531; here 802 falls to
            // 04 and every 5xx id gets 10.
            default -> id == 800 ? "01" : id == 801 ? "02" : "04";
        };
        if (city == null) {
            return code + "d";
        }
        int hour = ZonedDateTime.now(ZoneOffset.ofHours(city.utcOffset())).getHour();
        // Here day or night follows fixed hours, 6 to 18 in the city's offset, whereas
        // OpenWeatherMap goes by sunrise and sunset.
        return code + (hour >= 6 && hour < 18 ? "d" : "n");
    }

    static void stats(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String line = "uuid=" + f.get("uuid") + " settingsInterval=" + f.get("settingsInterval")
                + " realInterval=" + f.get("realInterval") + " onUnlock=" + f.get("onUnlock") + "\n";
        synchronized (WeatherStub.class) {
            Files.writeString(statsLog, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(ex, 200, "OK");
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
