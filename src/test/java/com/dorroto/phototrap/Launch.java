/*
 * Runs the app under Robolectric from a chosen activity, driven by system properties, and follows
 * each activity it starts, up to five screens. Before launch it seeds the default shared
 * preferences and the intent extras from those properties. For every screen it waits for posted
 * main-thread work, lays out the window at 720x1280, prints each visible non-empty text and saves
 * the drawn window as a PNG under target.
 */
package com.dorroto.phototrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as the launcher would, and follows the activities it opens.
 * mvn -q test -Dtest=Launch [-Dactivity=Console] [-Dextras=camname=Garden,action=edit]
 * [-Dprefs=camNames=Garden;Gate] prints each screen's texts and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Firebase is set up through its init provider before any activity that may use it is
        // created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorroto.phototrap.firebaseinitprovider");
        String prefs = System.getProperty("prefs", "");
        // Pairs are separated by '|', so a value may itself contain ';', as in
        // camNames=Garden;Gate. The split limit of 2 keeps any further '=' inside the value.
        for (String pair : prefs.isEmpty() ? new String[0] : prefs.split("\\|")) {
            String[] kv = pair.split("=", 2);
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(kv[0], kv[1]).commit();
        }
        // These two keys are stored as booleans and only when the property is given;
        // Boolean.parseBoolean turns anything but "true" (any case) into false.
        for (String key : new String[]{"console", "showConsoleHint"}) {
            String value = System.getProperty(key);
            if (value != null) {
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putBoolean(key, Boolean.parseBoolean(value)).commit();
            }
        }
        // The property holds only the simple class name, which is appended to the app package;
        // MainActivity is used when it is absent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName("com.dorroto.phototrap." + System.getProperty("activity", "MainActivity")));
        String extras = System.getProperty("extras", "");
        // Extras are comma-separated and all put as strings, for example
        // camname=Garden,action=edit gives two string extras.
        for (String pair : extras.isEmpty() ? new String[0] : extras.split(",")) {
            String[] kv = pair.split("=", 2);
            intent.putExtra(kv[0], kv[1]);
        }
        // The loop ends when a screen starts no further activity (intent becomes null) or after
        // screen 5, so at most screen-1.png to screen-5.png are written.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            // The class name comes from the intent at runtime, hence the unchecked cast.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + type.getSimpleName());
            View root = activity.getWindow().getDecorView();
            // The decor view is measured and laid out at an exact 720x1280 so the drawing fills
            // the bitmap of the same size.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = "target/screen-" + screen + ".png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(picture: " + png + ")");
            // getNextStartedActivity returns the next activity this screen started, or null, which
            // ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // Skipping a view that is INVISIBLE or GONE also skips its whole subtree, since the
        // recursion below is never reached.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
