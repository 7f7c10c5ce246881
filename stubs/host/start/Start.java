// The start (see README), with Robolectric as the host: launches the manifest's launcher against the panel stand-in,
// follows the screens that the app opens, prints their texts and taps the view ids named in -Dtaps, in order.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        PanelServer panel = new PanelServer(0, "+15550100");
        System.setProperty("panel.url", "http://127.0.0.1:" + panel.port());
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        for (String tap : (System.getProperty("taps", "") + ",").split(",", -1)) {
            for (; next != null; next = shadowOf(app).getNextStartedActivity()) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settle();
                print(screen);
            }
            if (tap.isEmpty()) {
                break;
            }
            int id = app.getResources().getIdentifier(tap, "id", app.getPackageName());
            System.out.println("tap " + tap);
            root(screen).findViewById(id != 0 ? id : app.getResources().getIdentifier(tap, "id", "android")).performClick();
            settle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                print(screen);
            }
        }
        panel.stop();
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) { // until the app settles
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static View root(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.getWindow()).getDecorView();
    }

    static void print(Activity screen) {
        View root = root(screen);
        StringBuilder out = new StringBuilder(root == screen.getWindow().getDecorView() ? screen.getClass().getSimpleName() : "  dialog");
        collect(root, out);
        System.out.println(out);
    }

    static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + "=";
            out.append(" [").append(id).append(((TextView) view).getText()).append("]");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
