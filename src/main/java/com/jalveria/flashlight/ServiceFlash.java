/*
 * Runs in the background and switches the torch whenever a "TurnOnOffFlash" broadcast arrives,
 * with the isTurnOn extra choosing on or off. Before API 23 (M) it opens camera 0 in onStart and
 * drives the torch through Camera parameters and the preview; from M on it calls
 * CameraManager.setTorchMode on the first camera id. Each switch first stores the requested state
 * through DbController and writes false back when the torch cannot be lit, and the activity's
 * listener picks that up. onDestroy unregisters the receiver, turns the torch off and releases the
 * camera.
 */
package com.jalveria.flashlight;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class ServiceFlash extends Service{
    private Camera camera;
        private Camera.Parameters parameter;
        DbController controller;

        BroadcastReceiver receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the extra is missing the default is true, so a broadcast without it turns the
                // torch on.
                boolean isOn=intent.getBooleanExtra("isTurnOn",true);
                if(isOn){
                    turnOnTheFlash();

                }else{
                    turnOffTheFlash();

                }
            }
        };

        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            // The controller is created before the receiver is registered, so onReceive never sees
            // it null.
            controller=new DbController(this);
            // Only the older API needs an open camera; from M on, camera stays null and the torch
            // goes through CameraManager.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                try {
                    camera = Camera.open(0);
                    parameter = camera.getParameters();
                } catch (RuntimeException re) {
                    // Another app holds the camera; camera stays null and the flash stays off.
                    Log.e("cam",re.getMessage());
                }
            }
            registerReceiver(receiver,new IntentFilter("TurnOnOffFlash"));
        }

        private void turnOffTheFlash(){
            // The flag is stored first, so it reads off even when there is no camera to act on.
            controller.setOnOff(false);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                handleActionTurnOffFlashLight(this);
            }else if(camera!=null){
                parameter.setFlashMode("off");
                camera.setParameters(parameter);
                camera.stopPreview();
            }
        }
        private void turnOnTheFlash(){
            // True is stored before trying; if the camera could not be opened, the flag is set
            // back to false and the activity's icon returns to off.
            controller.setOnOff(true);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                handleActionTurnOnFlashLight(this);
            }else {
                if(camera!=null){
                    // Fresh parameters are fetched on each turn-on; turn-off reuses the object
                    // kept from here or from onStart.
                    parameter = camera.getParameters();
                    parameter.setFlashMode("torch");
                    camera.setParameters(parameter);
                    // Torch mode is applied before the preview starts; turn-off does the reverse
                    // with stopPreview.
                    camera.startPreview();
                }else{
                    controller.setOnOff(false);
                }
            }
        }

        private static void handleActionTurnOnFlashLight(Context context) {
            // The version check repeats here, so this static method never reaches CameraManager on
            // older APIs, whoever calls it.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                try {
                    CameraManager cameraManager=(CameraManager) context.getSystemService(CAMERA_SERVICE);
                    // The first camera id in the list is assumed to carry the flash. On an access
                    // error the torch stays off, so the stored flag goes back to off.
                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[0],true);
                } catch (CameraAccessException cae) {
                    Log.e("cam",cae.getMessage());
                    cae.printStackTrace();
                    new DbController(context).setOnOff(false);
                }
            }
        }

        private static void handleActionTurnOffFlashLight(Context context) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                try {
                    CameraManager cameraManager=(CameraManager)context.getSystemService(CAMERA_SERVICE);
                    // The flag is not touched on error here, because turnOffTheFlash has already
                    // stored false.
                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[0],false);
                } catch (CameraAccessException cae) {
                    Log.e("cam",cae.getMessage());
                    cae.printStackTrace();
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The receiver is dropped first so no broadcast arrives during teardown;
            // turnOffTheFlash stores false and needs the camera, so it runs before the release.
            unregisterReceiver(receiver);
            turnOffTheFlash();
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            // Binding is not supported; the service is used only through startService and
            // broadcasts.
            return null;
        }
    }
