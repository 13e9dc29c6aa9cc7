/*
 * Starts one activity the way the launcher would, lets the services it started run, renders its
 * window to a PNG and prints what is on it. The activity class is either the first launcher match
 * for this package or the name given in start.activity. The order matters: the activity is set up
 * first, then AppHost runs the started services, then the main looper is idled. Only after that is
 * the decor view drawn and walked depth first by printTexts.
 */
package com.miritix.titi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric as Android's launcher would (the manifest's launcher activity,
 * or the activity named by -Dstart.activity), writes a PNG of the screen to target/start.png
 * (or -Dstart.png) and prints the texts on it. Run by the README's start command; left out of the
 * test run. The services the app starts run as Android would run them (AppHost); the track
 * data's server is the stand-in of stubs/, started by hand.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty default stands for "no activity given", which switches to the manifest lookup
        // below.
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The intent is limited to this package, and the first match is taken when several
            // activities are launchers; with none, get(0) throws.
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0);
            name = found.get(0).activityInfo.name;
        } else if (!name.contains(".")) {
            name = "com.miritix.titi." + name;
        }
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Services started during setup run only now, and idling afterwards delivers what they
        // posted to the main thread, so the drawn screen shows their results.
        host.runStartedServices();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, which follows the screen qualifiers in
        // @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + "; screen written to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden texts are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  text: " + text);
            }
        }
        CharSequence description = view.getContentDescription();
        // Content descriptions are printed only for views that are not TextViews, so a TextView's
        // description never appears, only its text.
        if (description != null && !(view instanceof TextView)) {
            System.out.println("  control: " + description);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
