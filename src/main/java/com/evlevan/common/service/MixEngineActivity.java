package com.evlevan.common.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that need the mix engine: it starts the music service that the subclass
 * names, so that the engine session exists, and stays bound to it while the screen is visible.
 */
public abstract class MixEngineActivity extends AppCompatActivity {

    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    protected abstract Class<? extends MixEngineService> getMusicServiceClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, getMusicServiceClass()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        bound = bindService(new Intent(this, getMusicServiceClass()), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        super.onStop();
    }
}
