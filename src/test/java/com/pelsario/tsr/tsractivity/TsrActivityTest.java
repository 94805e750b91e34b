/*
 * Robolectric tests for TsrActivity's start-up permission request, its analytics tracker and its
 * keep-screen-on toggle. launch resolves the manifest's launcher intent and drives the activity
 * through setup; the sharing tests also use it. Permission outcomes are read from the shadow
 * activity's last request and from the latest toast. Analytics hits are read back from the
 * "Tracker" log tag, and window flags are read after the main looper has been idled.
 */
package com.pelsario.tsr.tsractivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TsrActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher activity, as Android does. */
    static TsrActivity launch(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails at once if the manifest's launcher is not TsrActivity.
        assertEquals(TsrActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the activity through creation to resume, during which the permission request
        // is made.
        return Robolectric.buildActivity(TsrActivity.class, launch).setup().get();
    }

    @Test
    public void startAsksForBothMissingPermissionsAtOnce() {
        PermissionsRequest request = shadowOf(launch(app)).getLastRequestedPermission();
        // With both permissions missing, a single request with code 4 asks for both, and no
        // rationale toast is shown.
        assertEquals(4, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAsksForOneMissingPermissionWithItsCodeAndRationale() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        PermissionsRequest request = shadowOf(launch(app)).getLastRequestedPermission();
        // With only storage missing, the request code is 3, and a toast explains why storage is
        // needed.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertEquals("TSR saves downloaded files to your device storage",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAsksForNothingWhenAllIsGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When all permissions are granted, no request is made.
        assertNull(shadowOf(launch(app)).getLastRequestedPermission());
    }

    @Test
    public void sendGoogleAnalyticsEventSendsTheEventThroughOneTracker() {
        launch(app);
        // Repeated calls return the same tracker instance.
        assertSame(TsrActivity.getDefaultTracker(), TsrActivity.getDefaultTracker());
        TsrActivity.sendGoogleAnalyticsEvent("Download", "Finished", "log.tar");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            logged.add(item.msg);
        }
        // The tracker logs one header line and then one line per field in map order, so
        // containsAll checks that the lines are present, not their order. The header shows that
        // exception reporting and auto activity tracking are on, and the list's text is the
        // failure message.
        assertTrue(logged.toString(), logged.containsAll(List.of(
                "hit tid=UA-XXXXXXXX-X exceptionReporting=true autoActivityTracking=true",
                "&t=event", "&ec=Download", "&ea=Finished", "&el=log.tar")));
    }

    @Test
    public void setKeepScreenOnSetsAndClearsTheWindowFlag() {
        TsrActivity activity = launch(app);
        TsrActivity.setKeepScreenOn(true);
        // Idling runs any work that setKeepScreenOn queued on the main thread before the flags are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        TsrActivity.setKeepScreenOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
