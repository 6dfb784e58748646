/*
 * Launches the app the way the home screen would and prints a summary of the first screen; it
 * asserts nothing. The launcher intent is resolved to its target activity, that activity is built
 * and run through Robolectric, and the main looper is advanced two seconds. It then prints the
 * visible buttons under the main layout, whether the social button is shown, and the URL the
 * browser last loaded.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.valsarex.onlinegame.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric through its launcher intent, with the stand-ins from stubs/, and
 * prints what the screen shows. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // targetActivity names the real activity behind an activity alias, which is why the
        // launcher component and this class are printed separately.
        String screen = app.getPackageManager().resolveActivity(launch, 0).activityInfo.targetActivity;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Moving the paused main looper's clock forward lets posted and delayed startup work run
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        List<String> buttons = new ArrayList<>();
        collectButtons(activity.findViewById(ViewIds.mainLayout), buttons);
        System.out.println("Launcher: " + launch.getComponent().getClassName() + " -> " + screen);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Menu buttons: " + buttons);
        System.out.println("Social button: " + (activity.findViewById(ViewIds.socialAuthButton).isShown() ? "shown" : "hidden"));
        System.out.println("Browser URL: " + shadowOf((WebView) activity.findViewById(ViewIds.browser)).getLastLoadedUrl());
    }

    private static void collectButtons(View view, List<String> buttons) {
        // A hidden view is skipped along with everything below it, because isShown is false
        // whenever an ancestor is not visible. Buttons are therefore listed depth first, visible
        // ones only.
        if (!view.isShown()) return;
        if (view instanceof Button) buttons.add(((Button) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectButtons(((ViewGroup) view).getChildAt(i), buttons);
        }
    }
}
