/*
 * Hosts a full-screen CustomView, keeps it told of the screen orientation and refreshes it about
 * every 50 ms. The activity passes itself to the view as its delegate and implements the swipe
 * callbacks. A right swipe opens FaultsActivity only once CarDataModel reports faults ready, and a
 * left swipe does nothing. On each resume it asks the user to turn Bluetooth on if the shared
 * adapter is off.
 */
package com.valvirex.iidcontrolbase.old;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.valvirex.iidcontrolbase.framework.CustomView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.RemoteIIDTModel;

import java.util.Timer;
import java.util.TimerTask;

public class FullscreenActivity extends Activity implements RemoteIIDTModel.OnMessageReceived, OnSwipeMessageReceived {

    private CustomView myView;
    private Timer myTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myView = new CustomView(getApplicationContext());
        myView.setOrientation(getResources().getConfiguration().orientation);
        myView.setDelegate(FullscreenActivity.this);

        myTimer = new Timer();
        // Timer runs its tasks on a background thread, so each tick posts updateDisplay to the UI
        // thread; the first run comes after 50 ms, then one every 50 ms.
        myTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myView.updateDisplay();
                    }
                });
            }
        }, 50, 50);
        setContentView(myView);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ask the user to turn Bluetooth on if it is off
        if (!BluetoothControlModel.getSharedInstance().getBTAdapter().isEnabled()) {
            // Runs on every resume, so the prompt comes back each time the activity returns while
            // Bluetooth is still off.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration orientation) {
        super.onConfigurationChanged(orientation);
        myView.setOrientation(orientation.orientation);
    }

    @Override
    public void didSwipeRight() {
        if (CarDataModel.getSharedInstance().faultReady()) {
            startActivity(new Intent(getApplicationContext(), FaultsActivity.class));
        }
    }

    @Override
    public void didSwipeLeft() {
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the timer from scheduling further display updates once the activity is
        // gone.
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
        super.onDestroy();
    }
}
