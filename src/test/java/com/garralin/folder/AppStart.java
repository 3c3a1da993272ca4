package com.garralin.folder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralin.folder.Utils.MediaUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start as a phone does it: Robolectric creates JmApplication and the launcher FolderActivity named in the
 * manifest, on a device with a Google account and the Drive stand-in. Prints the first screen's texts and writes
 * target/app-start.png and, with the drawer open, target/app-start-drawer.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {
    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    @Test
    public void start() throws Exception {
        TestDevice.setUp("ana@gmail.com");
        // A first start: no account chosen in the app yet.
        MediaUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().remove("default_account").apply();
        // The same email as the device account set up above, so the chooser result names an
        // account the device has.
        Activity activity = AppHost.firstRun("ana@gmail.com");
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        shot(decor, "target/app-start.png");

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The drawer opens without animation; idling a second lets posted layout work settle
        // before the shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("-- drawer --");
        printTexts(activity.findViewById(R.id.nav_view));
        shot(decor, "target/app-start-drawer.png");
    }

    private static void shot(View view, String path) throws Exception {
        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(path).getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped along with all its children.
        if (!view.isShown())
            return;
        // Empty texts are left out of the print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
