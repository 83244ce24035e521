/*
 * Runs the app once under Robolectric, as a phone with a flash, and prints the screen it lands on,
 * the button icon's resource name and the service it started. It makes no assertions, so its only
 * result is the printed output.
 */
package com.jalveria.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone with a camera flash would, and prints what the screen then shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityFlashService activity = Robolectric.setupActivity(ActivityFlashService.class);
        ServiceFlash service = Robolectric.buildService(ServiceFlash.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        ImageButton button = activity.findViewById(R.id.btnSwitchService);
        int icon = shadowOf(button.getDrawable()).getCreatedFromResId();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", button icon: "
                + app.getResources().getResourceEntryName(icon));
        System.out.println("Service running: " + service.getClass().getSimpleName());
    }
}
