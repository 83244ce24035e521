/*
 * Robolectric tests that drive the flashlight screen and its torch service together. setUp
 * declares a camera flash and camera "0", and launch opens the activity and then starts whatever
 * service the activity asked for. Each test then taps the button or sends a "TurnOnOffFlash"
 * broadcast, and checks the torch mode, the on/off flag read back through DbController, and the
 * button's drawable. Custom shadows make the camera refuse, and launchOnApi22 fakes API 22 so the
 * service takes its legacy Camera path instead of CameraManager torch mode.
 */
package com.jalveria.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageButton;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadowed by Robolectric, so tests can read the torch mode per camera id with getTorchMode.
     */
    private final CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    private ActivityFlashService activity;
    /**
     * Null when the activity asked for no service; two tests assert exactly that.
     */
    private Intent started;
    /**
     * Stays null unless a service was requested, so only tests where one was started may call
     * destroy on it.
     */
    private ServiceController<ServiceFlash> service;

    @Before
    public void setUp() {
        // Tests that need a phone without a flash override this after setUp has run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Camera id "0" is the one whose torch the tests expect the service to switch.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    private void launch() {
        activity = Robolectric.setupActivity(ActivityFlashService.class);
        startRequestedService();
    }

    /** Plays the system's part: starts the service that the activity asked for. */
    private void startRequestedService() {
        // Takes the next queued start request from the activity, or null if it made none.
        started = shadowOf(activity).getNextStartedService();
        if (started != null) {
            // The arguments are the start flags (0) and the start id (1).
            service = Robolectric.buildService(ServiceFlash.class, started).create().startCommand(0, 1);
        }
    }

    /** Launches, then plays API 22 while the service starts and the body runs. */
    private void launchOnApi22(Runnable body) {
        // The activity is created before SDK_INT is changed, so only service creation and the body
        // see API 22.
        activity = Robolectric.setupActivity(ActivityFlashService.class);
        int sdk = Build.VERSION.SDK_INT;
        // Flows through any Build.VERSION.SDK_INT check the service makes, because the field is
        // read at run time.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            startRequestedService();
            body.run();
        } finally {
            // Restored in finally so a failed assertion in the body does not leave later tests
            // running as API 22.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private ImageButton button() {
        return activity.findViewById(R.id.btnSwitchService);
    }

    private int icon() {
        // Gives the resource id the drawable was loaded from, so it can be compared with
        // R.drawable.on and R.drawable.off.
        return shadowOf(button().getDrawable()).getCreatedFromResId();
    }

    private void tap() {
        button().performClick();
        // Drains the main looper so posted work and broadcast receivers run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsOffAndStartsTheService() {
        launch();
        assertEquals(R.drawable.off, icon());
        assertEquals(new ComponentName(app, ServiceFlash.class), started.getComponent());
    }

    @Test
    public void launchShowsStoredOnAndLeavesARunningServiceAlone() {
        // A stored true flag plus a listed running ServiceFlash must make the activity show on and
        // start no second service.
        new DbController(app).setOnOff(true);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceFlash.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        launch();
        assertEquals(R.drawable.on, icon());
        assertNull(started);
    }

    @Test
    public void withoutFlashItWarnsAndTheButtonDoesNothing() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        launch();
        assertEquals("Sorry, you device does not have any camera", ShadowToast.getTextOfLatestToast());
        assertNull(started);
        // performClick returns false when no click listener is set.
        assertFalse(button().performClick());
        // An empty list shows that the click sent no broadcast either.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void tapsSwitchTheTorchOfTheFirstCamera() {
        launch();
        tap();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(new DbController(app).getIsOn());
        assertEquals(R.drawable.on, icon());
        tap();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(new DbController(app).getIsOn());
        assertEquals(R.drawable.off, icon());
    }

    /** Another app holds the camera, so the torch cannot be switched. */
    @Implements(CameraManager.class)
    public static class ShadowBusyCameraManager extends ShadowCameraManager {
        /**
         * methodName binds this shadow to setTorchMode, so every torch switch throws
         * CAMERA_IN_USE.
         */
        @Implementation(methodName = "setTorchMode")
        protected void refuseTorchMode(String cameraId, boolean enabled) throws CameraAccessException {
            throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
    }

    /** Another app holds the camera, so the legacy camera cannot be opened. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Every open call fails, as when another app holds the camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCameraManager.class)
    public void aTorchThatCannotBeSwitchedShowsOff() {
        launch();
        tap();
        // The flag stays false and the icon stays off, so a failed switch is never recorded as on.
        assertFalse(new DbController(app).getIsOn());
        assertEquals(R.drawable.off, icon());
    }

    @Test
    public void aBroadcastWithoutTheExtraTurnsTheTorchOn() {
        launch();
        // With no "isTurnOn" extra, the service is expected to treat the broadcast as a request to
        // turn on.
        broadcast(new Intent("TurnOnOffFlash"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void destroyingTheServiceTurnsTheTorchOffForGood() {
        launch();
        tap();
        service.destroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(new DbController(app).getIsOn());
        // After destroy, even an explicit on request must leave the torch off.
        broadcast(new Intent("TurnOnOffFlash").putExtra("isTurnOn", true));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void beforeApi23TheServiceDrivesCameraZero() {
        launchOnApi22(() -> {
            // Reads the service's private camera field, which must already be open after creation
            // on API 22.
            Camera camera = ReflectionHelpers.getField(service.get(), "camera");
            tap();
            assertEquals("torch", camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isPreviewing());
            tap();
            assertEquals("off", camera.getParameters().getFlashMode());
            assertFalse(shadowOf(camera).isPreviewing());
            service.destroy();
            // Destroying the service must release the legacy camera, not just stop its preview.
            assertTrue(shadowOf(camera).isReleased());
        });
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void beforeApi23ACameraThatCannotBeOpenedShowsOff() {
        launchOnApi22(() -> {
            tap();
            assertFalse(new DbController(app).getIsOn());
            assertEquals(R.drawable.off, icon());
            // Destroyed inside the body so teardown also runs while SDK_INT is still 22.
            service.destroy();
        });
    }
}
