/*
 * Starts the Capacitor bridge activity with four app-specific plugins registered, so the web app
 * can call them.
 */
package com.valmedor.fitness;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins before super.onCreate.
        registerPlugin(ValmeDorHealthPlugin.class);
        registerPlugin(ValmeDorSharePlugin.class);
        registerPlugin(ValmeDorUpdaterPlugin.class);
        registerPlugin(ValmeDorWorkoutNotifPlugin.class);
        // Runs last because the bridge is built here from the plugins already registered.
        super.onCreate(savedInstanceState);
    }
}
