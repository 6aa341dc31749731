/*
 * Sets up the app-wide singletons once per process: Library first, then Account, then the night
 * mode, then Downloads and finally PlayerManager.
 */
package com.selvovel.app;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.selvovel.app.data.Account;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.Library;
import com.selvovel.app.player.PlayerManager;

/** 应用入口：按顺序初始化各管理器 */
public class SonoraApp extends Application {
    @Override public void onCreate() {
        super.onCreate();

        // 用户设置
        Library.init(this);

        // 账户初始化（自动生成本地个人身份）
        Account.init(this);

        // 按本地的日夜偏好设置主题
        AppCompatDelegate.setDefaultNightMode(
                Library.get().light
                        ? AppCompatDelegate.MODE_NIGHT_NO
                        : AppCompatDelegate.MODE_NIGHT_YES);

        // 下载管理
        Downloads.init(this);

        // 播放引擎
        PlayerManager.init(this);

    }

}
