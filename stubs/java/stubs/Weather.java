/*
 * Stand-in for the weather hosts WeatherClient calls: the IP-location host (whois.pconline.com.cn,
 * a GBK JSON body), apihz's 15-day forecast (cn.apihz.cn), Open-Meteo's geocoding and forecast
 * (geocoding-api.open-meteo.com, api.open-meteo.com) and wttr.in's one-line format. All of them
 * answer from the places in data/weather.json (province, city, coordinates, a week of "condition
 * high low" from today), computing dates, WMO codes and the current temperature; a place a
 * provider does not know gets that provider's error answer. Every caller is on this machine, so the
 * IP-location host looks up 127.0.0.1 in the places' "ips". apihz's id/key are not checked.
 */
package stubs;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/** 天气替身：IP 定位与三家预报，按地点数据作答。 */
public final class Weather {
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final String[] WEEK = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    /** condition -> {WMO code, wttr.in text, apihz icon number} */
    private static final Map<String, Object[]> COND = Map.of(
            "晴", new Object[]{0, "Sunny", 0},
            "多云", new Object[]{2, "Partly cloudy", 3},
            "阴", new Object[]{3, "Overcast", 2},
            "雾", new Object[]{45, "Fog", 45},
            "小雨", new Object[]{61, "Light rain", 7},
            "中雨", new Object[]{63, "Moderate rain", 8},
            "雷阵雨", new Object[]{95, "Thundery outbreaks in nearby", 13},
            "小雪", new Object[]{71, "Light snow", 19});

    private Weather() {}

    static void register(StandIn s) {
        s.route(Weather::locate, "whois.pconline.com.cn");
        s.route(Weather::apihz, "cn.apihz.cn");
        s.route(Weather::geocode, "geocoding-api.open-meteo.com");
        s.route(Weather::forecast, "api.open-meteo.com");
        s.route(Weather::wttr, "wttr.in");
    }

    /* ===== 数据 ===== */
    private static JSONArray places() throws Exception {
        return new JSONObject(StandIn.read(StandIn.data("weather.json"))).getJSONArray("places");
    }

    private interface Match { boolean test(JSONObject place) throws Exception; }

    /** The first place the match picks among those the provider covers, or null. */
    private static JSONObject find(String provider, Match test) throws Exception {
        JSONArray all = places();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            JSONArray only = p.optJSONArray("only");
            if (only != null && !has(only, provider)) continue;
            if (test.test(p)) return p;
        }
        return null;
    }

    private static boolean has(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) if (v.equals(a.optString(i))) return true;
        return false;
    }

    /** 浙江省 -> 浙江, 香格里拉市 -> 香格里拉: names as the providers match them. */
    static String bare(String s) {
        s = s == null ? "" : s.trim();
        for (String suf : new String[]{"特别行政区", "自治区", "自治州", "地区", "省", "市"}) {
            if (s.length() > suf.length() && s.endsWith(suf)) return s.substring(0, s.length() - suf.length());
        }
        return s;
    }

    /** Day i of the place's week: {condition, high, low}. */
    private static String[] day(JSONObject p, int i) throws Exception {
        return p.getJSONArray("days").optString(i).split(" ");
    }

    private static String city(String path) {
        return java.net.URLDecoder.decode(path.replaceFirst("\\?.*", "").substring(1),
                java.nio.charset.StandardCharsets.UTF_8);
    }

    /* ===== IP 定位（GBK） ===== */
    static MockResponse locate(RecordedRequest r, String path) throws Exception {
        if (!path.startsWith("/ipJson.jsp")) return null;
        String ip = "127.0.0.1";
        JSONObject p = find("ip", x -> x.optJSONArray("ips") != null && has(x.getJSONArray("ips"), ip));
        JSONObject o = new JSONObject().put("ip", ip)
                .put("pro", p == null ? "" : p.getString("province"))
                .put("city", p == null ? "" : p.getString("city"))
                .put("addr", p == null ? "" : p.getString("province") + p.getString("city"))
                .put("err", p == null ? "noprovince" : "");
        Charset gbk = Charset.forName("GBK");
        return new MockResponse().setHeader("Content-Type", "text/html; charset=GBK")
                .setBody(new Buffer().write(o.toString().getBytes(gbk)));
    }

    /* ===== apihz：按省 + 地名，最多 16 天 ===== */
    static MockResponse apihz(RecordedRequest r, String path) throws Exception {
        if (!path.startsWith("/api/tianqi/tqybmoji15.php")) return null;
        String sheng = bare(Backend.query(path, "sheng", "")), place = bare(Backend.query(path, "place", ""));
        JSONObject p = find("apihz", x -> bare(x.getString("province")).equals(sheng)
                && bare(x.getString("city")).equals(place));
        if (p == null) return StandIn.json(new JSONObject().put("code", 400).put("msg", "未查询到该地区的天气"));
        LocalDate today = LocalDate.now(ZONE);
        JSONArray data = new JSONArray();
        for (int i = 0; i < Math.min(16, p.getJSONArray("days").length()); i++) {
            String[] d = day(p, i);
            LocalDate at = today.plusDays(i);
            data.put(new JSONObject().put("week1", WEEK[at.getDayOfWeek().getValue() - 1])
                    .put("week2", at.getMonthValue() + "月" + at.getDayOfMonth() + "日")
                    .put("wea1", d[0]).put("wendu1", d[1] + "°").put("wendu2", d[2] + "°")
                    .put("img1", "https://cn.apihz.cn/api/tianqi/img/w" + COND.get(d[0])[2] + ".png"));
        }
        return StandIn.json(new JSONObject().put("code", 200)
                .put("place", "中国，" + bare(p.getString("province")) + "，" + bare(p.getString("city")))
                .put("data", data));
    }

    /* ===== Open-Meteo 地理编码 ===== */
    static MockResponse geocode(RecordedRequest r, String path) throws Exception {
        if (!path.startsWith("/v1/search")) return null;
        String name = bare(Backend.query(path, "name", ""));
        JSONObject p = find("open-meteo", x -> bare(x.getString("city")).equals(name));
        JSONObject o = new JSONObject().put("generationtime_ms", 0.4);
        // no match: the body has no "results" at all
        if (p != null && Integer.parseInt(Backend.query(path, "count", "10")) > 0) {
            // At most one result comes back, whatever count asks for, while the real geocoding
            // search can list several matching places.
            o.put("results", new JSONArray().put(new JSONObject().put("name", bare(p.getString("city")))
                    .put("latitude", p.getDouble("lat")).put("longitude", p.getDouble("lon"))
                    .put("country", "中国").put("admin1", p.getString("province"))
                    .put("timezone", ZONE.getId())));
        }
        return StandIn.json(o);
    }

    /* ===== Open-Meteo 逐日预报 ===== */
    static MockResponse forecast(RecordedRequest r, String path) throws Exception {
        if (!path.startsWith("/v1/forecast")) return null;
        double lat = Double.parseDouble(Backend.query(path, "latitude", "0"));
        double lon = Double.parseDouble(Backend.query(path, "longitude", "0"));
        // Only a stored place within 0.3 degrees of the asked latitude and longitude gets a
        // forecast here, while the real Open-Meteo forecast answers for any coordinate on Earth.
        JSONObject p = find("open-meteo", x -> Math.abs(x.getDouble("lat") - lat) < 0.3
                && Math.abs(x.getDouble("lon") - lon) < 0.3);
        if (p == null) return error("No forecast data for this location");
        int n = Math.min(Integer.parseInt(Backend.query(path, "forecast_days", "7")), p.getJSONArray("days").length());
        JSONObject daily = new JSONObject(), units = new JSONObject().put("time", "iso8601");
        JSONArray time = new JSONArray();
        LocalDate today = LocalDate.now(ZONE);
        for (int i = 0; i < n; i++) time.put(today.plusDays(i).format(DateTimeFormatter.ISO_LOCAL_DATE));
        daily.put("time", time);
        // Only weather_code, temperature_2m_max and temperature_2m_min are known here, and any
        // other daily variable gets the 400 error, unlike the real Open-Meteo, which serves many
        // more, such as precipitation_sum.
        for (String v : Backend.query(path, "daily", "").split(",")) {
            if (v.isEmpty()) continue;
            int col = v.equals("weather_code") ? 0 : v.equals("temperature_2m_max") ? 1
                    : v.equals("temperature_2m_min") ? 2 : -1;
            if (col < 0) return error("Cannot initialize WeatherVariable from invalid String value " + v);
            JSONArray a = new JSONArray();
            for (int i = 0; i < n; i++) {
                String[] d = day(p, i);
                if (col == 0) a.put(COND.get(d[0])[0]); else a.put(Double.parseDouble(d[col]));
            }
            daily.put(v, a);
            units.put(v, col == 0 ? "wmo code" : "°C");
        }
        return StandIn.json(new JSONObject().put("latitude", p.getDouble("lat")).put("longitude", p.getDouble("lon"))
                .put("timezone", ZONE.getId()).put("daily_units", units).put("daily", daily));
    }

    private static MockResponse error(String reason) throws Exception {
        return StandIn.json(new JSONObject().put("error", true).put("reason", reason)).setResponseCode(400);
    }

    /* ===== wttr.in：%C 天气、%t 当前气温 ===== */
    static MockResponse wttr(RecordedRequest r, String path) throws Exception {
        String name = bare(city(path));
        JSONObject p = find("wttr", x -> bare(x.getString("city")).equals(name));
        if (p == null) {
            return new MockResponse().setResponseCode(404).setBody("Unknown location; please try ~" + name);
        }
        // today's curve: the low at 2 o'clock, the high at 14 o'clock
        String[] d = day(p, 0);
        double lo = Double.parseDouble(d[2]), hi = Double.parseDouble(d[1]);
        double hour = LocalTime.now(ZONE).toSecondOfDay() / 3600.0;
        double off = Math.abs(hour - 14);
        // The current temperature is worked out from today's low and high instead of observed as
        // wttr.in does: at 08:00 the offset from 14 is 6, so a day of 20 and 10 gives 10 + 10 ×
        // 0.5 = 15.
        long t = Math.round(lo + (hi - lo) * (1 - Math.min(off, 24 - off) / 12.0));
        // the app sends the format unescaped ("%C|%t"): a '%' without two hex digits is itself
        String fmt = Backend.query(path.replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), "format", "%C|%t");
        // Only %C and %t are filled in, and other wttr.in format codes such as %h or %w stay as
        // written, unlike the real service.
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody(fmt.replace("%C", (String) COND.get(d[0])[1])
                        .replace("%t", (t >= 0 ? "+" : "") + t + "°C") + "\n");
    }
}
