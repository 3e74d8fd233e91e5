/*
 * Boots the app under Robolectric with a StubServer on the port of HztApp's system host, then
 * follows the chain of screens that starts from the launcher intent. Each screen is built and set
 * up and its visible texts are printed. The next intent is whatever that screen started, and the
 * loop ends when it started none. On the sign-in screen it types the seed credentials, presses the
 * button and pumps the main looper until the screen finishes or a toast appears.
 */
package com.torlaren.hzt.yuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.server.StubServer;
import com.torlaren.hzt.yuan.ui.activity.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;

/**
 * Starts the app under Robolectric with the stand-in server at the manifest's SYSTEM_HOST,
 * follows the screens the launcher opens and prints each one's name and visible texts; on the
 * sign-in screen it signs in with the seed's first account. Run: mvn -B test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private PrintStream out;

    @Test
    public void start() throws Exception {
        // Autoflushing UTF-8 stream on the process's standard output, so non-ASCII screen texts
        // print as they are.
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        // The port is read from the configured host, so the app's requests reach this server
        // without changing HztApp's host.
        int port = URI.create(HztApp.getSystemHost()).getPort();
        StubServer server = StubServer.start(StubServer.SEED, port);
        out.println("Stand-in server on " + server.host());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(HztApp.context.getPackageName());
        try {
            while (intent != null) {
                // asSubclass throws ClassCastException if the launched component is not an
                // Activity.
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity a = Robolectric.buildActivity(screen, intent).setup().get();
                show(a);
                if (a instanceof SignInActivity) {
                    ((EditText) a.findViewById(R.id.sign_in_account)).setText("13800000001");
                    ((EditText) a.findViewById(R.id.sign_in_password)).setText("123456");
                    out.println("  typed 13800000001 / 123456, pressed " + ((TextView) a.findViewById(R.id.sign_in_button)).getText());
                    a.findViewById(R.id.sign_in_button).performClick();
                    // At most 200 rounds of 50 ms, about 10 seconds. Idling the main looper
                    // delivers the results that background work posted there.
                    for (int i = 0; i < 200 && !a.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(50);
                    }
                    // A finishing screen counts as a successful sign-in; otherwise the latest
                    // toast holds the reason.
                    out.println(a.isFinishing() ? "  signed in: " + ProfileDao.getCurrent().getFullName()
                            : "  toast: " + ShadowToast.getTextOfLatestToast());
                }
                // Null when the screen started nothing, which ends the loop.
                intent = shadowOf(a).getNextStartedActivity();
            }
            out.println("No further screen opened.");
        } finally {
            // Stopped in finally so the port is freed even if a screen throws.
            server.stop();
        }
    }

    private void show(Activity a) {
        out.println("Screen: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished at once)" : ""));
        walk(a.getWindow().getDecorView());
    }

    private void walk(View v) {
        // isShown also checks ancestors, so a hidden container skips its whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Empty text falls back to the hint, so an empty input field prints its hint instead.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                out.println("  " + v.getClass().getSimpleName() + ": " + s);
            }
        }
        // The instanceof test sits in the loop condition, so plain views loop zero times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            walk(((ViewGroup) v).getChildAt(i));
        }
    }
}
