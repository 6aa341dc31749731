/*
 * Keeps a single local identity in the private SharedPreferences file sonora_account. init builds
 * the one instance and loads every field. Each later setter changes one field and calls write,
 * which rewrites all four stored strings together. The device id and a generated name are created
 * on the first load, so they stay the same across launches. loggedIn is never stored; it is
 * recomputed from whether the token is empty.
 */
package com.selvovel.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvovel.app.R;

import java.util.UUID;

/**
 * 本地身份 —— 会话令牌、本机标识、昵称与头像，保存在 SharedPreferences 中。
 */
public final class Account {

    private static Account instance;
    private static final String SP = "sonora_account";

    private final SharedPreferences sp;

    private String token = "";   // 账号会话令牌
    private String device = "";  // 本机标识
    public String name = "";
    public String avatar = "";   // 本地图片路径
    public boolean loggedIn = false; // 已登录

    private static final String[] SURNAMES =
            {"林", "沈", "顾", "苏", "许", "江", "温", "陆", "程", "宋"};
    private static final String[] GIVEN =
            {"知夏", "屿安", "晚晴", "一川", "南乔", "清和",
                    "星野", "听澜", "予安", "望舒", "叙白", "竹青"};

    private Account(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Only the first call creates the instance, and later calls ignore their Context; get returns
     * null until this has run.
     */
    public static synchronized void init(Context ctx) {
        if (instance == null) instance = new Account(ctx);
    }

    public static Account get() { return instance; }

    private void load() {
        token = sp.getString("token", "");
        device = sp.getString("device", "");
        name = sp.getString("name", "");
        avatar = sp.getString("avatar", "");
        loggedIn = !token.isEmpty();

        // A missing device id becomes a random UUID with its dashes removed, which is 32 hex
        // chars. It is saved at once so the name and avatar derived from it do not change on the
        // next launch.
        if (device.isEmpty()) {
            device = UUID.randomUUID().toString().replace("-", "");
            write();
        }
        // 名称为空或为旧式"听者+数字"时，生成个人身份名称
        if (name == null || name.isEmpty() || name.matches("听者\\d+")) {
            name = autoName(device);
            write();
        }
    }

    /** 自动生成个人身份名称 —— 由本机标识稳定派生 */
    private static String autoName(String seed) {
        // Example: h = 25 picks SURNAMES[25 % 10 = 5] and GIVEN[(25 / 7 = 3) % 12 = 3]; the same
        // seed always yields the same name.
        int h = Math.abs((seed + "name").hashCode());
        return SURNAMES[h % SURNAMES.length] + GIVEN[(h / 7) % GIVEN.length];
    }

    /** 默认头像 —— 按本机标识从三套预设中选取 */
    public int defaultAvatarRes() {
        int[] faces = {R.drawable.avatar_face_0, R.drawable.avatar_face_1, R.drawable.avatar_face_2};
        return faces[Math.abs((device + "avatar").hashCode()) % faces.length];
    }

    private void write() {
        sp.edit()
                .putString("token", token)
                .putString("device", device)
                .putString("name", name)
                .putString("avatar", avatar)
                .apply();
    }

    public String token() { return token; }
    public String device() { return device; }

    /** 保存账号会话；旧式"听者+数字"名称不覆盖当前名称 */
    public void saveSession(String token, String name) {
        // A null token is stored as empty, which also leaves loggedIn false.
        this.token = token == null ? "" : token;
        if (name != null && !name.isEmpty() && !name.matches("听者\\d+")) this.name = name;
        this.loggedIn = !this.token.isEmpty();
        write();
    }

    public void logout() {
        token = "";
        loggedIn = false;
        write();
    }

    public void setName(String n) { name = n; write(); }

    public void setAvatar(String path) { avatar = path == null ? "" : path; write(); }

    /** 头像首字 —— 字母头像时用 */
    public String letter() {
        return name != null && !name.isEmpty() ? name.substring(0, 1) : "灵";
    }
}
