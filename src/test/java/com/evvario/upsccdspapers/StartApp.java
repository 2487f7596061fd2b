package com.evvario.upsccdspapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app on Robolectric, its host here, and saves the window as target/start.png. The
 * README's start command runs it; a plain mvn test does not, and the tests start the app through
 * start().
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Does the host's part, then starts MainActivity: an installed app has a signing certificate,
     * and Robolectric gives the app's package none.
     */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[]{new Signature("0102")});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Taps a group's topic through the list's own child click, as a user does.
     */
    public static void tapTopic(int group, int child) {
        ExpandableListView list = MainActivity.groupListView;
        list.expandGroup(group);
        long packedPosition = ExpandableListView.getPackedPositionForChild(group, child);
        list.performItemClick(null, list.getFlatListPosition(packedPosition), 0);
    }

    @Test
    public void startApp() throws IOException {
        View window = start().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
