/*
 * Keeps the torch on/off flag as one boolean in the private "FlashLight" preferences file that the
 * activity and the service both use; commit writes it before returning.
 */
package com.jalveria.flashlight;

import android.content.Context;
import android.content.SharedPreferences;

public class DbController {
    private static final String isOnKey = "keyIsOn";
    SharedPreferences sharedPreferences;
    Context context;

    public DbController(Context context) {
        sharedPreferences = context.getSharedPreferences("FlashLight", Context.MODE_PRIVATE);
        this.context = context;
    }

    public void setOnOff(boolean isOn) {
        sharedPreferences.edit().putBoolean(isOnKey,isOn).commit();
    }

    public boolean getIsOn() {
        return sharedPreferences.getBoolean(isOnKey,false);
    }
}
