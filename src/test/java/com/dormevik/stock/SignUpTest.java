package com.dormevik.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class SignUpTest extends AppTest {

    @Test
    public void deviceGateAsksForStorageAndStartsOnceGranted() {
        MainActivity activity = launch();
        assertTrue(shown(activity, R.id.devicePopup));

        activity.findViewById(R.id.deivceSubmit).performClick();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        grantStorage();
        activity.onRequestPermissionsResult(100, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});

        assertFalse(shown(activity, R.id.devicePopup));
        idleFor(1000);
        waitFor(() -> shown(activity, R.id.agreePopup));
    }
}
