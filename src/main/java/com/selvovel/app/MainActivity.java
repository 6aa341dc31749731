package com.selvovel.app;

import com.getcapacitor.BridgeActivity;

/**
 * Sonora Android shell. BridgeActivity hosts the Capacitor WebView that runs the web app.
 */
public class MainActivity extends BridgeActivity {}
