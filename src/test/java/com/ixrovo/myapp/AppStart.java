/*
 * Drives the app's launcher screens inside Robolectric, with native graphics so views really draw.
 * It asks the package manager for this app's launcher activities, starts each through a
 * ScreenHost, and reads its rows back through the PlaylistAdapter. For each screen it prints the
 * title and numbered rows, then renders the decor view into a bitmap saved as a PNG.
 */
package com.ixrovo.myapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start here, with Robolectric as its host: opens each screen that the manifest
 * declares as a launcher (or only the one named by -Dscreen=Audio341927), lets its playlist come
 * up, prints its title and rows, and writes a picture of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Matched against the activity's simple class name; without the property every launcher
        // screen is opened.
        String only = System.getProperty("screen");
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        File pictures = new File("target/screens");
        pictures.mkdirs();
        // Closed after the loop, also when a screen throws.
        try (ScreenHost host = new ScreenHost()) {
            for (ResolveInfo info : screens) {
                // The simple name after the last dot, e.g. com.ixrovo.myapp.Audio341927 gives
                // Audio341927; it names both the filter match and the PNG.
                String name = info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
                if (only != null && !only.equals(name)) continue;
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
                Activity screen = host.open(type, new Intent(launcher).setClassName(info.activityInfo.packageName,
                        info.activityInfo.name)).get();
                StringBuilder text = new StringBuilder(name + ": " + screen.getTitle() + "\n");
                // Each screen's row list must use a PlaylistAdapter, or this cast throws.
                PlaylistAdapter rows = (PlaylistAdapter) ScreenHost.rows(screen).getAdapter();
                for (int i = 0; i < rows.getItemCount(); i++) {
                    // Printed numbering starts at 1, though indices start at 0.
                    AudioItem item = (AudioItem) rows.getItem(i);
                    text.append("  ").append(i + 1).append(". ").append(item.title)
                            .append(" (").append(item.description).append(")\n");
                }
                File picture = new File(pictures, name + ".png");
                View window = screen.getWindow().getDecorView();
                // Sized to the laid-out decor view; a width or height of 0 makes createBitmap
                // throw.
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(picture)) {
                    // PNG is lossless, so the quality value has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.print(text.append("  picture: ").append(picture.getPath()).append("\n"));
            }
        }
    }
}
