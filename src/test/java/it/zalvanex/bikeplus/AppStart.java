package it.zalvanex.bikeplus;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and follows the screens it opens, saving a screenshot of
 * each under target/screenshots. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.bindAppServices();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = show(launch);
        // the splash opens the next screen by itself after about a second
        screen = follow(screen);
        screen.findViewById(R.id.continue_button).performClick();
        screen = follow(screen);
    }

    private static Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        Host.idle();
        System.out.println("Showing " + screenClass.getSimpleName() + ": " + Host.screenshot(screen, screenClass.getSimpleName()));
        return screen;
    }

    /** Waits for the screen to open the next one, then shows it. */
    private static Activity follow(final Activity screen) throws Exception {
        final Intent[] next = new Intent[1];
        Host.idleUntil(5000, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return show(next[0]);
    }
}
