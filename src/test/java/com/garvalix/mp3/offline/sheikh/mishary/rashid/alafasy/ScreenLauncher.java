package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: opens the screen named by -Dscreen (an activity of the manifest)
 * with Robolectric as the Android host and prints its title and the texts of its views. As a
 * device would, it binds AudioService and AudioCacheService to the screen and hands each intent
 * the screen starts to the real service until none is left, while the track arrays' remote host
 * answers on 127.0.0.1 (an .m3u list, and the bundled MP3's bytes for any track). Under native
 * graphics (-Dgraphics=NATIVE, x86_64 only) it saves a screenshot to target/screenshots/SCREEN.png.
 * Surefire leaves it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio449029");
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        ComponentName component = new ComponentName(pkg, pkg + "." + screen);
        // Throws NameNotFoundException when the manifest does not declare the screen.
        app.getPackageManager().getActivityInfo(component, 0);
        byte[] mp3 = app.getAssets().open("Audio455942/playlist_875067_391844_455942/dua_morning.mp3").readAllBytes();
        StartedServices services = new StartedServices(app);
        Activity activity;
        try (TestHttpServer server = new TestHttpServer()
                .serve("/lists/", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:185,Evening Dua\n" + TestHttpServer.BASE
                        + "/audio/dua_evening.mp3\n#EXTINF:240,Night Dua\n" + TestHttpServer.BASE + "/audio/dua_night.mp3\n")
                .serve("/audio/", 200, "audio/mpeg", mp3, 0)) {
            activity = Robolectric.buildActivity(Class.forName(component.getClassName())
                    .asSubclass(Activity.class)).setup().get();
            services.runAll();
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getTitle());
        print(root, "  ");
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("Screenshot: none under legacy graphics (-Dgraphics=NATIVE on x86_64 saves one)");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Robolectric has no web engine: a WebView shows the page it was given.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof WebView ? ((WebView) view).getUrl() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
