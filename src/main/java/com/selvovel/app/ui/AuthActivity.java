/*
 * Logs in with one tap by posting the device identity to the device auth endpoint. A non-empty
 * token is saved with the user's name, and MainActivity then replaces the whole task. The busy
 * flag and the disabled button keep a single request in flight. A failure re-enables the button
 * and shows the server message or a fallback text.
 */
package com.selvovel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvovel.app.data.Account;
import com.selvovel.app.data.ServerApi;
import com.selvovel.app.databinding.ActivityAuthBinding;
import com.selvovel.app.util.Theme;

import org.json.JSONObject;

/** 登录页：一键进入（设备直登）。 */
public class AuthActivity extends BaseActivity {

    private ActivityAuthBinding b;
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.apply(this);
        b = ActivityAuthBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        b.btnOneTap.setOnClickListener(v -> oneTap());
    }

    /** 设备直登：拿设备身份取 token，失败提示重试。 */
    private void oneTap() {
        if (busy) return;
        busy = true;
        b.btnOneTap.setEnabled(false);
        b.btnOneTap.setText("正在进入…");
        b.tvStatus.setVisibility(View.GONE);
        JSONObject body = new JSONObject();
        // If the put fails, the body is sent without a "device" field.
        try { body.put("device", Account.get().device()); } catch (Exception ignored) {}
        ServerApi.post("/api/app/auth/device", body, null, (ok, data, msg) -> {
            // The reply can arrive after the screen has closed, in which case it touches no views.
            if (b == null || isFinishing() || isDestroyed()) return;
            // A failed call, missing data or an absent token all yield "" and take the retry
            // branch.
            String token = ok && data != null ? data.optString("token", "") : "";
            if (!token.isEmpty()) {
                JSONObject u = data.optJSONObject("user");
                // The name is saved as "" when the response has no "user" object.
                Account.get().saveSession(token, u != null ? u.optString("name", "") : "");
                enter();
            } else {
                busy = false;
                b.btnOneTap.setEnabled(true);
                b.btnOneTap.setText("重新尝试");
                b.tvStatus.setText(msg == null || msg.isEmpty() ? "登录失败，请检查网络" : msg);
                b.tvStatus.setVisibility(View.VISIBLE);
            }
        });
    }

    private void enter() {
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this screen and everything under it, so Back
        // cannot return to login.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
