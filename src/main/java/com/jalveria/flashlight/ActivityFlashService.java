/*
 * Shows one toggle button for the device torch and hands the switching itself to ServiceFlash. On
 * creation it reads the stored on/off flag through DbController to draw the icon and checks for a
 * camera flash. If there is one, it starts the service when it is not already running and makes
 * the button broadcast "TurnOnOffFlash" with the state it asks for. The service writes the flag,
 * and the preference listener redraws the icon from it, so the icon ends up matching what the
 * service stored. Ads load only on devices with a flash.
 */
package com.jalveria.flashlight;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class ActivityFlashService extends AppCompatActivity {
    private boolean isFlashLightOn = false;
    private ImageButton flashLight;
    AdView mAdView;


    DbController controller;
    private boolean deviceHasFlash;

    // The service stores the flag once it has tried the torch; the icon follows, so a torch that
    // could not be switched on shows off again.
    private final SharedPreferences.OnSharedPreferenceChangeListener flagListener=new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            flashLight.setImageResource(controller.getIsOn() ? R.drawable.on : R.drawable.off);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_flash_service);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        mAdView=findViewById(R.id.ad_viewFlash);

        flashLight = findViewById(R.id.btnSwitchService);
        controller = new DbController(this);
        // An unset flag reads as false, so on first launch the icon shows off.
        if(controller.getIsOn()){
            flashLight.setImageResource(R.drawable.on);
        }else{
            flashLight.setImageResource(R.drawable.off);
        }


        deviceHasFlash= getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Without a flash the service is never started, no click listener is set and no ad is
        // loaded, so the button does nothing.
        if (!deviceHasFlash) {
            // device doesn't support flash
            // Show alert message
            Toast.makeText(ActivityFlashService.this,"Sorry, you device does not have any camera",Toast.LENGTH_LONG).show();
        } else {
            // Starting only when the service is not running stops its onStart from running a
            // second time, which would open the camera and register the receiver again.
            if(!isMyServiceRunning()){
                startService(new Intent(ActivityFlashService.this,ServiceFlash.class));
            }

            // The listener is registered before any click can happen, so every flag write the
            // service makes reaches the icon.
            controller.sharedPreferences.registerOnSharedPreferenceChangeListener(flagListener);
            flashLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("TurnOnOffFlash");
                    // The stored flag decides the request, not the icon. For example, with the
                    // flag false this sends true and shows on; if the service cannot light the
                    // torch it writes false, and the listener sets the icon back to off.
                    if(!controller.getIsOn()){
                        intent.putExtra("isTurnOn",true);
                        flashLight.setImageResource(R.drawable.on);
                    }else{
                        intent.putExtra("isTurnOn",false);
                        flashLight.setImageResource(R.drawable.off);
                    }
                    sendBroadcast(intent);
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        }




    }

    /**
     * Scans the running services, asking for all of them with Integer.MAX_VALUE, and returns true
     * if any entry's class name matches ServiceFlash. The loop keeps going after a match, and the
     * result stays true.
     */
    private boolean isMyServiceRunning(){
        boolean serviceRunning=false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceFlash.class.getName().equals(service.service.getClassName())) {
                serviceRunning = true;
            }
        }
        return serviceRunning;
    }
}
