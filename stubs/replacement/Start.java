/*
 * The start, as Android would do it, under Robolectric: the chat service replacement runs on
 * loopback, the app's device API setting points at it, and the activity that the manifest's
 * launcher intent names is launched; what the screen shows is printed. Run:
 * mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package replacement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyStoreStandIn.register();
        ChatService service = new ChatService(0, "ani=111111");
        context.getSharedPreferences("apochat_device", Context.MODE_PRIVATE).edit().putString("base", service.base()).commit();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked") Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        System.out.println("Started " + launcher.getComponent().flattenToShortString() + " (chat service replacement at " + service.base() + ")");
        show(activity.getWindow().getDecorView());
        service.stop();
    }

    static void show(View view) {
        if (view instanceof Button) System.out.println("[" + ((Button) view).getText() + "]");
        if (view instanceof WebView) System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
    }
}
