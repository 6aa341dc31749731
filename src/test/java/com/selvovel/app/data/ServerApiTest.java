package com.selvovel.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selvovel.app.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

/** ServerApi's reading of the backend's answers: ok, the server's error text, unreadable bodies. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    /** {ok, data, error} of one call, once its callback ran. */
    private static Object[] call(String method, String path) throws Exception {
        List<Object[]> out = new ArrayList<>();
        ServerApi.Callback cb = (ok, data, error) -> out.add(new Object[]{ok, data, error});
        if (method.equals("POST")) ServerApi.post(path, new JSONObject(), null, cb);
        else ServerApi.get(path, null, cb);
        Host.until(() -> !out.isEmpty(), 15000);
        return out.get(0);
    }

    @Test public void okNeedsTheFlagAndAFailureCarriesTheServerText() throws Exception {
        StandIn.start();
        Object[] r = call("GET", "/api/app/config");
        assertEquals(true, r[0]);
        assertEquals("", r[2]);

        // 400 with a JSON body: not ok, the server's own message
        r = call("POST", "/api/app/auth/device");
        assertEquals(false, r[0]);
        assertNotNull(r[1]);
        assertEquals("缺少设备标识，无法登录", r[2]);

        // 404 with a plain-text body: unreadable, the connection message
        r = call("GET", "/api/app/none");
        assertEquals(false, r[0]);
        assertNull(r[1]);
        assertEquals("无法连接服务器，请检查网络", r[2]);
    }
}
