package com.selvovel.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvovel.app.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

/** WeatherClient's rules against the weather stand-ins: provider order, cache key, snapshot. */
@RunWith(RobolectricTestRunner.class)
public class WeatherClientTest {
    private StandIn standIn;

    @Before public void setUp() throws Exception {
        standIn = StandIn.start();
        WeatherClient.invalidate();
        Library.get().weatherCache = "";
        Library.get().weatherCacheKey = "";
    }

    /** Runs one load; answers are a Weather per ok and the message per fail, in order. */
    private List<Object> load(String prov, String city, boolean force, int answers) throws Exception {
        List<Object> out = new ArrayList<>();
        WeatherClient.load(prov, city, false, force, new WeatherClient.Cb() {
            @Override public void ok(WeatherClient.Weather w) { out.add(w); }
            @Override public void fail(String msg) { out.add(msg); }
        });
        Host.until(() -> out.size() >= answers, 15000);
        Host.settle(200);
        return out;
    }

    /** The weather hosts asked since index from, in order. */
    private String hostsSince(int from) {
        return standIn.seen.subList(from, standIn.seen.size()).stream()
                .filter(s -> !s.startsWith("CONNECT") && !s.contains("sonora-server"))
                .map(s -> s.replaceFirst("^\\w+ https://([^/]+)/.*", "$1"))
                .collect(Collectors.joining(","));
    }

    @Test public void providersAreTriedInOrderUntilOneKnowsThePlace() throws Exception {
        int at = standIn.seen.size();
        WeatherClient.Weather w = (WeatherClient.Weather) load("广东省", "深圳市", true, 1).get(0);
        assertEquals("cn.apihz.cn", hostsSince(at));
        assertEquals("中国 · 广东 · 深圳", w.place);
        assertEquals(7, w.days.size());

        // apihz knows 深圳 only in 广东: Open-Meteo geocodes the name and forecasts the week
        at = standIn.seen.size();
        w = (WeatherClient.Weather) load("江苏", "深圳", true, 1).get(0);
        assertEquals("cn.apihz.cn,geocoding-api.open-meteo.com,api.open-meteo.com", hostsSince(at));
        assertEquals("深圳 · 广东省", w.place);
        assertEquals(7, w.days.size());
        assertTrue(w.today().high.endsWith("°"));

        // only wttr.in covers 香格里拉: one day, the current reading
        at = standIn.seen.size();
        w = (WeatherClient.Weather) load("云南", "香格里拉", true, 1).get(0);
        assertEquals("cn.apihz.cn,geocoding-api.open-meteo.com,wttr.in", hostsSince(at));
        assertEquals("香格里拉 · 实时", w.place);
        assertEquals("晴", w.today().desc);

        assertEquals(List.of("天气暂时拿不到"), load("火星", "火星", true, 1));
        // a city written without 市 keeps its name
        assertEquals("中国 · 浙江 · 杭州", ((WeatherClient.Weather) load("浙江", "杭州", true, 1).get(0)).place);
    }

    @Test public void theSnapshotOfTheSameProvinceAndCityIsGivenFirst() throws Exception {
        Library lib = Library.get();
        lib.weatherCache = "{\"city\":\"杭州\",\"place\":\"\",\"days\":[{\"desc\":\"旧快照\",\"icon\":\"☁\"}]}";
        lib.weatherCacheKey = "浙江|杭州";
        // after a restart only the stored snapshot is left
        assertEquals("旧快照", WeatherClient.cached().today().desc);

        List<Object> got = load("浙江省", "杭州市", false, 2);
        assertEquals("旧快照", ((WeatherClient.Weather) got.get(0)).today().desc);
        assertEquals("多云", ((WeatherClient.Weather) got.get(1)).today().desc);
        assertEquals("浙江|杭州", lib.weatherCacheKey);
        assertTrue(lib.weatherCache.contains("中国 · 浙江 · 杭州"));

        // another city: no snapshot of 杭州, the fresh answer replaces it
        got = load("广东", "深圳", false, 1);
        Host.settle(500);
        assertEquals(1, got.size());
        assertEquals("深圳", ((WeatherClient.Weather) got.get(0)).city);
        assertEquals("广东|深圳", lib.weatherCacheKey);

        // again within 40 minutes: snapshot, then the memory result, with no request
        int at = standIn.seen.size();
        got = load("广东", "深圳", false, 2);
        assertEquals(2, got.size());
        assertEquals("", hostsSince(at));
    }
}
