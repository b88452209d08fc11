package com.dormevik.stock;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The start: runs the app under Robolectric, its host here, against the API stand-in, doing the
 * phone's part: it grants storage when the app asks, hands over a push token as FCM would, and
 * stops once the app waits for its user. Prints what shows and writes target/start.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart extends AppTest {
    private static final String[] SCREENS = {"devicePopup", "agreePopup", "phonePopup", "profilePopup", "guideLayout", "qnaPopup"};

    @Test
    public void start() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("start-" + UUID.randomUUID());
        MainActivity activity = launch();
        if (shown(activity, R.id.devicePopup)) {
            activity.findViewById(R.id.deivceSubmit).performClick();
            waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
            grantStorage();
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        idleFor(1000);
        waitFor(() -> showing(activity) != null);
        idleFor(1000);

        System.out.println("Showing: " + showing(activity));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/start.png");
    }

    private static String showing(MainActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_activity);
        if (page != null) {
            return page.getTag();
        }
        for (String name : SCREENS) {
            if (shown(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()))) {
                return name;
            }
        }
        return shown(activity, R.id.startBack) ? null : "main page";
    }
}
