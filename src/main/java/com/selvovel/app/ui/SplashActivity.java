/*
 * Shows the animated SplashView tinted with the accent chosen in Library's palette setting, then
 * opens MainActivity exactly once with a fade and finishes itself.
 */
package com.selvovel.app.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selvovel.app.R;
import com.selvovel.app.data.Library;
import com.selvovel.app.view.SplashView;

/**
 * Splash screen tinted with the chosen accent palette; opens MainActivity
 * once the SplashView reports it has finished.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * A palette value is used directly as an index into this array, so the order must match the
     * stored palette numbers.
     */
    private static final int[] ACCENTS = {
            R.color.accent_lime, R.color.accent_ocean, R.color.accent_sakura,
            R.color.accent_violet, R.color.accent_amber};

    private boolean gone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF04060A));
        SplashView view = new SplashView(this, accentColor());
        setContentView(view);
        // Whether the intro was skipped or played through, the same handoff runs.
        view.setOnFinish(skipped -> enter());
    }

    /**
     * Falls back to the first accent when the library is null or the stored palette is outside 0
     * to 4.
     */
    private int accentColor() {
        int p = 0;
        Library l = Library.get();
        if (l != null) p = l.palette;
        if (p < 0 || p >= ACCENTS.length) p = 0;
        return ContextCompat.getColor(this, ACCENTS[p]);
    }

    private void enter() {
        // The flag stops a second finish callback from starting MainActivity twice.
        if (gone) return;
        gone = true;
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Because super is not called, the default behaviour of finishing the activity never runs.
     */
    @Override
    public void onBackPressed() {
        // ignore back during the intro
    }
}
