/*
 * The full player screen.
 */
package com.selvovel.app.ui;

import android.os.Bundle;

import com.selvovel.app.databinding.ActivityPlayerBinding;
import com.selvovel.app.util.Theme;

/** 播放页。 */
public class PlayerActivity extends BaseActivity {
    private ActivityPlayerBinding b;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.apply(this);
        b = ActivityPlayerBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
    }
}
