/*
 * The start: runs the app in Robolectric from its launcher activity, as a device would, with the stand-in for
 * Google's servers running. It does the host's part only (start the launcher, press Start once it shows, open the
 * activity that the app starts) and prints what each screen shows. Run it with `mvn -q test -Dtest=AppStart`.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.floating.play.AppTestRunner;
import com.video.floating.play.GoMainActivity;
import com.video.floating.play.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        GoogleServer.start();
        ShadowSettings.setCanDrawOverlays(true);
        Activity splash = Robolectric.buildActivity(GoMainActivity.class).setup().get();
        View start = splash.findViewById(R.id.btn_start_app);
        long end = System.currentTimeMillis() + 30000;
        while (start.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        print(splash);
        start.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(screen, next).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        print(main);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println(texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
