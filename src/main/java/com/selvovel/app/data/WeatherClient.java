/*
 * Fetches a day-by-day forecast for a province and city and hands it to a Cb on the main thread,
 * with all network work done on one background thread. load may first resolve the city from an IP
 * lookup. It then serves the stored snapshot and any fresh in-memory result, and only after that
 * tries apihz, Open-Meteo and wttr.in in turn. Each source is parsed into the same Weather and Day
 * shape. Successful results are kept in static fields keyed "province|city" and written through
 * Library, where cached() and readPersisted read them back.
 */
package com.selvovel.app.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 天气：apihz → Open-Meteo 地理编码+预报 → wttr.in，三级兜底。
 * 自动定位走 pconline，省/市短名并存档；预报结果落盘供离线查看。
 */
public final class WeatherClient {

    private static final String TAG = "Weather";
    private static final long TTL = 40 * 60 * 1000L;       // 预报缓存 40 分钟
    private static final long LOC_TTL = 6 * 60 * 60 * 1000L; // 定位缓存 6 小时
    private static final String APIHZ = "https://cn.apihz.cn/api/tianqi/tqybmoji15.php";
    private static final String PUBLIC_ID = "YOUR_APIHZ_ID";   // apihz 的 id 与 key
    /**
     * Shared by all forecast and geocoding requests; callTimeout caps one whole request at 18
     * seconds, including redirects and body reading.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(18, TimeUnit.SECONDS)
            .build();
    /**
     * A single thread runs every load in submission order, so one slow provider delays later
     * loads. This includes the up-to-8-second rate-limit sleep in fromApihz.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Gson GSON = new Gson();

    /**
     * Fields default to "" so that brief() and the TextUtils checks can treat a missing value as
     * empty.
     */
    public static class Day {
        public String week = "", date = "", desc = "", high = "", low = "";
        public String icon = "☀";
    }

    public static class Weather {
        public String place = "", city = "";
        public final List<Day> days = new ArrayList<>();
        public Day today() { return days.isEmpty() ? null : days.get(0); }
        /**
         * Joins the first day's icon, city, description and temperature with spaces, skipping
         * empty parts; for example icon ☀, city 深圳, desc 晴, low 22°, high 30° gives "☀ 深圳 晴
         * 22°~30°". If only high is set, as with wttr.in results, it is appended alone.
         */
        public String brief() {
            Day d = today();
            if (d == null) return "";
            StringBuilder sb = new StringBuilder();
            sb.append(d.icon);
            if (!TextUtils.isEmpty(city)) sb.append(' ').append(city);
            if (!TextUtils.isEmpty(d.desc)) sb.append(' ').append(d.desc);
            if (!TextUtils.isEmpty(d.low) && !TextUtils.isEmpty(d.high))
                sb.append(' ').append(d.low).append('~').append(d.high);
            else if (!TextUtils.isEmpty(d.high)) sb.append(' ').append(d.high);
            return sb.toString();
        }
    }

    /** 天气回调，在主线程调用。 */
    public interface Cb {
        /**
         * May be called twice for one load: once with the stored snapshot and again with fresh
         * data.
         */
        void ok(Weather w);
        default void fail(String msg) {}
    }

    /**
     * In-memory result, its "province|city" key and its fetch time. These are written on the main
     * thread in load and read on the IO thread for the TTL check.
     */
    private static Weather cache;
    private static String cacheKey = "";
    private static long cacheAt;
    private static String[] located;     // {省, 市}（已 shortProv/shortCity）
    private static long locatedAt;
    private WeatherClient() {}

    /** 优先内存缓存，其次磁盘快照（含重启后）；都没有返回 null。 */
    public static Weather cached() {
        // A snapshot restored here leaves cacheAt unchanged, so when it was 0 load never counts
        // the restored data as fresh and still goes to the network.
        if (cache != null) return cache;
        Library lib = Library.get();
        if (lib == null || TextUtils.isEmpty(lib.weatherCache)) return null;
        try {
            cache = GSON.fromJson(lib.weatherCache, Weather.class);
            cacheKey = lib.weatherCacheKey;
            return cache;
        } catch (Exception e) { return null; }
    }

    /** 丢弃内存天气缓存。 */
    public static void invalidate() {
        cache = null;
        // Clearing the key also stops load from falling back to the old result after every
        // provider fails, since that fallback needs key to equal cacheKey.
        cacheKey = "";
        cacheAt = 0;
    }

    public static void load(String province, String city, boolean auto,
                            boolean force, Cb cb) {
        // 兜底城市：用户填的 → 广东深圳
        String fallbackProv = shortProv(TextUtils.isEmpty(province) ? "广东" : province.trim());
        String fallbackCity = shortCity(TextUtils.isEmpty(city) ? "深圳" : city.trim());
        IO.execute(() -> {
            String prov = fallbackProv;
            String place = fallbackCity;
            boolean located = false;
            // When detection fails, the user's or default city is used and nothing is saved as the
            // new default.
            if (auto) {
                String[] loc = detectCity();
                if (loc != null) { prov = loc[0]; place = loc[1]; located = true; }
            }
            final String fp = prov, fplace = place;
            final boolean didLocate = located;
            // The key is built after location is resolved, so a detected city gets its own cache
            // and snapshot entry.
            String key = prov + "|" + place;
            Weather persisted = readPersisted(key);
            // Without force, the stored result for the same key reaches the callback right away,
            // before any network call.
            if (persisted != null && !force)
                MAIN.post(() -> cb.ok(persisted));   // 离线先给上次数据
            // The memory result is reused only when the key matches and it is under 40 minutes
            // old; the method then returns with no request.
            if (!force && cache != null && key.equals(cacheKey)
                    && System.currentTimeMillis() - cacheAt < TTL) {
                Weather hit = cache;
                MAIN.post(() -> cb.ok(hit));
                return;
            }
            Weather w = null;
            try { w = fromApihz(prov, place); if (w == null) Log.w(TAG, "apihz empty for "+prov+"/"+place); }
            catch (Exception e) { Log.w(TAG, "apihz error: "+e.getMessage()); }
            // Each provider runs only when the one before it returned null or threw; exceptions
            // are logged and swallowed so the chain continues.
            if (w == null) {
                try { w = fromOpenMeteo(place); if (w == null) Log.w(TAG, "open-meteo empty"); }
                catch (Exception e) { Log.w(TAG, "open-meteo error: "+e.getMessage()); }
            }
            if (w == null) {
                try { w = fromWttr(place); if (w == null) Log.w(TAG, "wttr empty"); }
                catch (Exception e) { Log.w(TAG, "wttr error: "+e.getMessage()); }
            }
            Weather out = w;
            // On total failure, the memory result or the stored snapshot is delivered only if
            // cacheKey still equals this key; otherwise fail is called.
            Weather fallback = (cache != null) ? cache : persisted;
            MAIN.post(() -> {
                if (didLocate) saveLocated(fp, fplace);   // 拿到定位的才存档
                if (out != null) {
                    // Cache fields are updated on the main thread together with persisting and the
                    // callback.
                    cache = out; cacheKey = key;
                    cacheAt = System.currentTimeMillis();
                    persist(key, out);
                    cb.ok(out);
                } else if (fallback != null && key.equals(cacheKey)) cb.ok(fallback);
                else cb.fail("天气暂时拿不到");
            });
        });
    }

    /** 只有真拿到定位时才改默认城市（拿不到保持原样）+ 落盘。 */
    private static void saveLocated(String prov, String city) {
        Library lib = Library.get();
        if (lib == null) return;
        // Skips the Library write when the stored default already equals the detected pair.
        if (prov.equals(lib.weatherProvince) && city.equals(lib.weatherCity)) return;
        lib.weatherProvince = prov;
        lib.weatherCity = city;
        lib.flush();
    }

    /** pconline 自动定位 → {省, 市}（已取短名）。响应为 GBK，结果缓存 6 小时。 */
    private static String[] detectCity() {
        // A detected pair is reused for six hours, so repeated loads do not repeat the IP lookup.
        if (located != null && System.currentTimeMillis() - locatedAt < LOC_TTL) return located;
        try {
            // The location service uses its own client with shorter timeouts, capping a single
            // attempt at 8 seconds before load falls back to the given city.
            byte[] bytes = getBytes(LOC_CLIENT,
                    "https://whois.pconline.com.cn/ipJson.jsp?json=true");
            String text = new String(bytes, "GBK");
            // Drops any text before the first '{' so that only the JSON object is parsed; when '{'
            // is already first, nothing is cut.
            int b = text.indexOf('{');
            if (b > 0) text = text.substring(b);
            JsonObject o = parse(text);
            if (o == null) return null;
            String prov = shortProv(str(o, "pro")), city = shortCity(str(o, "city"));
            // Both names must survive shortening, or the lookup counts as failed and the caller's
            // city is used.
            if (TextUtils.isEmpty(prov) || TextUtils.isEmpty(city)) return null;
            Log.i(TAG, "located " + prov + "/" + city);
            located = new String[]{prov, city};
            locatedAt = System.currentTimeMillis();
            return located;
        } catch (Exception e) {
            Log.w(TAG, "locate failed: " + e.getMessage());
            return null;
        }
    }

    /** 省全名 → 短名给 apihz sheng 参数（甘肃省→甘肃，内蒙古自治区→内蒙古）。 */
    private static String shortProv(String s) {
        if (TextUtils.isEmpty(s)) return "";
        // The longer suffixes are removed before the bare "自治区", so "广西壮族自治区" becomes "广西" rather
        // than "广西壮族". Every "省" and "市" is removed, e.g. "北京市" gives "北京".
        return s.trim()
                .replace("壮族自治区", "").replace("回族自治区", "")
                .replace("维吾尔自治区", "").replace("自治区", "")
                .replace("特别行政区", "").replace("省", "").replace("市", "");
    }

    /** 市全名 → 短名（截去“市”及之后，或去掉自治州/地区/盟/县/区/州 尾缀）。 */
    private static String shortCity(String s) {
        if (TextUtils.isEmpty(s)) return "";
        String c = s.trim();
        // Everything from the first '市' onward is dropped, e.g. "深圳市南山区" gives "深圳". A '市' at
        // index 0 is ignored, since i must be above 0.
        int i = c.indexOf('市');
        if (i > 0) return c.substring(0, i);
        // Only one suffix is removed, checked longest first, e.g. "阿里地区" gives "阿里". A
        // one-character suffix is kept on a two-character name, which is the name itself ("杭州").
        if (c.endsWith("自治州")) return c.substring(0, c.length() - 3);
        if (c.endsWith("地区")) return c.substring(0, c.length() - 2);
        if (c.length() > 2 && (c.endsWith("盟") || c.endsWith("县") || c.endsWith("区") || c.endsWith("州")))
            return c.substring(0, c.length() - 1);
        return c;
    }

    private static void persist(String key, Weather w) {
        Library lib = Library.get();
        if (lib == null) return;
        // Stores the whole Weather as JSON together with its key, so readPersisted can reject a
        // snapshot saved for another city.
        lib.weatherCache = GSON.toJson(w);
        lib.weatherCacheKey = key;
        lib.flush();
    }

    private static Weather readPersisted(String key) {
        Library lib = Library.get();
        if (lib == null || TextUtils.isEmpty(lib.weatherCache)
                || !key.equals(lib.weatherCacheKey)) return null;
        try { return GSON.fromJson(lib.weatherCache, Weather.class); }
        catch (Exception e) { return null; }
    }

    /* apihz tqybmoji15：按省/地名取最多 16 天预报 */
    private static Weather fromApihz(String sheng, String place) throws Exception {
        String url = APIHZ + "?id=" + PUBLIC_ID + "&key=" + PUBLIC_ID
                + "&sheng=" + enc(sheng) + "&place=" + enc(place);
        JsonObject o = null; int code = -1;
        // At most two requests are made. A code 400 response that carries a positive "s" on the
        // first try waits min(s, 8) seconds before the second request, so s=12 waits 8 seconds;
        // any other non-200 code returns null.
        for (int attempt = 0; attempt < 2; attempt++) {   // 400 限流按 s 等一次
            o = parse(get(url));
            if (o == null) return null;
            code = num(o, "code");
            if (code == 200) break;
            int wait = num(o, "s");
            if (code == 400 && wait > 0 && attempt == 0) {
                // An interrupt during the wait abandons apihz, and load moves on to Open-Meteo.
                try { Thread.sleep(Math.min(wait, 8) * 1000L); } catch (InterruptedException e) { return null; }
                continue;
            }
            return null;
        }
        if (o == null || num(o, "code") != 200) return null;
        JsonArray arr = o.getAsJsonArray("data");
        if (arr == null || arr.size() == 0) return null;
        Weather w = new Weather();
        w.city = place;
        // Both full-width and ASCII commas in the returned place become " · ".
        w.place = str(o, "place").replace("，", " · ").replace(",", " · ").trim();
        // At most 16 entries are read; non-object entries and days with neither a description nor
        // a high temperature are skipped.
        for (int i = 0, n = Math.min(16, arr.size()); i < n; i++) {
            JsonElement je = arr.get(i);
            if (je == null || !je.isJsonObject()) continue;
            JsonObject d = je.getAsJsonObject();
            Day day = new Day();
            day.week = str(d, "week1");
            day.date = str(d, "week2");
            day.desc = str(d, "wea1");
            day.high = str(d, "wendu1");
            day.low = str(d, "wendu2");
            day.icon = iconOf(str(d, "img1"), day.desc);
            if (TextUtils.isEmpty(day.desc) && TextUtils.isEmpty(day.high)) continue;
            w.days.add(day);
        }
        // A response with no usable day counts as empty, so the next provider is tried.
        return w.days.isEmpty() ? null : w;
    }

    /* Open-Meteo：geocoding zh + 7 日预报 */
    private static Weather fromOpenMeteo(String place) throws Exception {
        JsonObject g = null; String used = place;
        // The first candidate name that returns any geocoding result is used; later candidates are
        // not queried.
        for (String q : geoCandidates(place)) {   // 城区名 geocoding 拿不到时逐级回退
            JsonObject geo = parse(get("https://geocoding-api.open-meteo.com/v1/search?name="
                    + enc(q) + "&count=1&language=zh&format=json"));
            if (geo == null) continue;
            JsonArray results = geo.getAsJsonArray("results");
            if (results == null || results.size() == 0) continue;
            g = results.get(0).getAsJsonObject(); used = q; break;
        }
        if (g == null) return null;
        double lat = g.has("latitude") ? g.get("latitude").getAsDouble() : 0;
        double lon = g.has("longitude") ? g.get("longitude").getAsDouble() : 0;
        // A point at 0,0 is treated as a missing coordinate.
        if (lat == 0 && lon == 0) return null;
        String name = str(g, "name"), admin = str(g, "admin1");
        // With timezone=auto the daily dates are in the place's local time, which weekOf then
        // turns into weekdays.
        String url = "https://api.open-meteo.com/v1/forecast?latitude=" + lat
                + "&longitude=" + lon
                + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
                + "&timezone=auto&forecast_days=7";
        JsonObject o = parse(get(url));
        if (o == null) return null;
        JsonObject daily = o.getAsJsonObject("daily");
        if (daily == null) return null;
        JsonArray codes = daily.getAsJsonArray("weather_code");
        JsonArray max = daily.getAsJsonArray("temperature_2m_max");
        JsonArray min = daily.getAsJsonArray("temperature_2m_min");
        JsonArray times = daily.getAsJsonArray("time");
        if (codes == null || max == null || min == null) return null;
        Weather w = new Weather();
        w.city = TextUtils.isEmpty(name) ? used : name;
        w.place = w.city + (TextUtils.isEmpty(admin) ? "" : " · " + admin);
        for (int i = 0; i < codes.size(); i++) {
            Day day = new Day();
            int code = codes.get(i).getAsInt();
            day.desc = wmoDesc(code);
            day.icon = wmoIcon(code);
            // Temperatures are rounded to whole degrees, e.g. 23.6 becomes "24°".
            day.high = Math.round(max.get(i).getAsDouble()) + "°";
            day.low = Math.round(min.get(i).getAsDouble()) + "°";
            day.date = times != null && i < times.size() ? times.get(i).getAsString() : "";
            day.week = weekOf(day.date);
            w.days.add(day);
        }
        return w.days.isEmpty() ? null : w;
    }

    /** geocoding 逐级回退：原名 → 截去“市”之后 → 去尾（自治州/地区/市/县/区/盟/州）。 */
    private static String[] geoCandidates(String place) {
        // Builds the names in order: the full name, the part before '市', then the name without its
        // first matching suffix. For example, "深圳市南山区" gives ["深圳市南山区", "深圳", "深圳市南山"]. Duplicates
        // and empty strings are dropped.
        List<String> out = new ArrayList<>();
        if (!TextUtils.isEmpty(place)) out.add(place.trim());
        String c = place == null ? "" : place.trim();
        int b = c.indexOf('市');
        if (b > 0) { String t = c.substring(0, b); if (!out.contains(t)) out.add(t); }
        // "自治州" is tested before "州" and the loop stops at the first match, so only one suffix is
        // removed.
        for (String suf : new String[]{"自治州", "地区", "市", "县", "区", "盟", "州"}) {
            if (c.endsWith(suf)) {
                String t = c.substring(0, c.length() - suf.length());
                if (!t.isEmpty() && !out.contains(t)) out.add(t);
                break;
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * Maps WMO weather codes as returned by Open-Meteo; codes 1–2 count as cloudy, and codes in no
     * listed range also fall back to "多云".
     */
    private static String wmoDesc(int c) {
        if (c == 0) return "晴";
        if (c <= 2) return "多云";
        if (c == 3) return "阴";
        if (c == 45 || c == 48) return "雾";
        if (c >= 51 && c <= 57) return "毛毛雨";
        if (c >= 61 && c <= 67) return "雨";
        if (c >= 71 && c <= 77) return "雪";
        if (c >= 80 && c <= 82) return "阵雨";
        if (c >= 85 && c <= 86) return "阵雪";
        if (c >= 95) return "雷阵雨";
        return "多云";
    }

    /**
     * The snow ranges are checked before the broad 51–82 range, so codes 71–77 get a snowflake
     * rather than rain.
     */
    private static String wmoIcon(int c) {
        if (c == 0) return "☀";
        if (c <= 2) return "⛅";
        if (c == 3) return "☁";
        if (c == 45 || c == 48) return "🌫";
        if (c >= 71 && c <= 77) return "❄";
        if (c >= 85 && c <= 86) return "❄";
        if (c >= 95) return "⛈";
        if (c >= 51 && c <= 82) return "🌧";
        return "⛅";
    }

    private static String weekOf(String date) {
        // The array starts at Sunday because Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for
        // Saturday.
        String[] wk = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            java.util.Date d = f.parse(date);
            // An unparseable or empty date yields "" instead of failing the forecast.
            if (d == null) return "";
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(d);
            return wk[cal.get(java.util.Calendar.DAY_OF_WEEK) - 1];
        } catch (Exception e) { return ""; }
    }

    /* wttr.in：最后兜底，只取实时天气 */
    private static Weather fromWttr(String city) throws Exception {
        // Asks for a single plain-text line of the form "condition|temperature", e.g.
        // "Sunny|+25°C".
        String line = get("https://wttr.in/" + enc(city) + "?format=%C|%t").trim();
        // HTML pages and unknown-location replies are rejected, so load reports failure instead of
        // showing them.
        if (line.isEmpty() || line.startsWith("<") || line.contains("Unknown location")) return null;
        String[] p = line.split("\\|");
        if (p.length < 2) return null;
        Day d = new Day();
        d.desc = zh(p[0].trim());
        // Strips the sign and unit, so "+25°C" becomes "25" and then "25°"; the value fills only
        // high, as a current reading.
        String t = p[1].trim().replace("+", "").replace("°C", "").replace("C", "").trim();
        d.high = t.isEmpty() ? "" : t + "°";
        d.icon = iconOf("", d.desc);
        if (TextUtils.isEmpty(d.desc) && TextUtils.isEmpty(d.high)) return null;
        Weather w = new Weather();
        w.city = city;
        w.place = city + " · 实时";
        w.days.add(d);
        return w;
    }

    private static String zh(String en) {
        if (TextUtils.isEmpty(en)) return "";
        String s = en.toLowerCase();
        // More specific phrases are tested first: "thunder" before any rain, "heavy snow" before
        // "snow", "overcast" before "cloud". Text that matches nothing is returned in English.
        if (s.contains("thunder")) return "雷阵雨";
        if (s.contains("heavy rain")) return "大雨";
        if (s.contains("moderate rain")) return "中雨";
        if (s.contains("light rain") || s.contains("patchy rain") || s.contains("drizzle")) return "小雨";
        if (s.contains("sleet") || s.contains("freezing")) return "雨夹雪";
        if (s.contains("heavy snow")) return "大雪";
        if (s.contains("light snow") || s.contains("snow")) return "雪";
        if (s.contains("fog") || s.contains("mist")) return "雾";
        if (s.contains("overcast")) return "阴";
        if (s.contains("cloudy") || s.contains("cloud")) return "多云";
        if (s.contains("sunny") || s.contains("clear")) return "晴";
        return en;
    }

    private static String iconOf(String imgUrl, String desc) {
        int code = -1;
        if (!TextUtils.isEmpty(imgUrl)) {
            // Reads the number between the last "/w" and the next '.', so ".../w7.png" gives 7. j
            // > i + 2 requires at least one character between them.
            int i = imgUrl.lastIndexOf("/w"), j = imgUrl.indexOf('.', i);
            if (i >= 0 && j > i + 2) {
                try { code = Integer.parseInt(imgUrl.substring(i + 2, j)); }
                catch (Exception ignored) {}
            }
        }
        // Codes not covered here, or an unparsable image name, fall through to keyword matching on
        // the description.
        if (code >= 0) {
            if (code == 0 || code == 1) return "☀";
            if (code == 2) return "☁";
            if (code == 3) return "⛅";
            if (code == 4 || code == 5) return "☁";
            if (code >= 6 && code <= 12) return "🌧";
            if (code == 13) return "🌦";
            if (code >= 14 && code <= 17) return "🌧";
            if (code >= 19 && code <= 22) return "❄";
            if (code >= 30 && code <= 33) return "🌙";
            if (code >= 45 && code <= 50) return "🌫";
        }
        if (TextUtils.isEmpty(desc)) return "☁";
        if (desc.contains("雷")) return "⛈";
        if (desc.contains("雪")) return "❄";
        if (desc.contains("雨")) return "🌧";
        if (desc.contains("雾") || desc.contains("霾")) return "🌫";
        if (desc.contains("阴")) return "☁";
        if (desc.contains("云")) return "⛅";
        return "☀";
    }

    private static final OkHttpClient LOC_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();

    private static String get(String url) throws Exception {
        return new String(getBytes(CLIENT, url), "UTF-8");
    }

    private static byte[] getBytes(OkHttpClient c, String url) throws Exception {
        Request req = new Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                .header("Accept", "application/json,text/plain,*/*")
                .build();
        // try-with-resources closes the response. Any non-2xx status or missing body throws with
        // the status code, which load logs before trying the next provider.
        try (Response res = c.newCall(req).execute()) {
            ResponseBody body = res.body();
            if (!res.isSuccessful() || body == null)
                throw new Exception("天气接口返回 " + res.code());
            return body.bytes();
        }
    }

    private static JsonObject parse(String s) {
        if (TextUtils.isEmpty(s)) return null;
        try {
            JsonElement e = JsonParser.parseString(s);
            // Returns null for empty text, invalid JSON or a non-object top level, so callers
            // treat all of these as "no data".
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) { return null; }
    }

    private static String str(JsonObject o, String k) {
        // Missing, null or non-scalar values read as "", so parsers can test with
        // TextUtils.isEmpty.
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        try { return o.get(k).getAsString(); } catch (Exception e) { return ""; }
    }

    private static int num(JsonObject o, String k) {
        // -1 means missing or non-numeric, which never equals 200 in the apihz code check and is
        // never a positive wait.
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return -1;
        try { return o.get(k).getAsInt(); } catch (Exception e) { return -1; }
    }

    private static String enc(String s) {
        // Encodes query values as UTF-8 so that Chinese names survive in the URL.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return s; }
    }
}
