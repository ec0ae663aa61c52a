package com.ixririx.ipjh.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.StandInServer;

/**
 * Drives the app as Android would under Robolectric: launches the manifest's launcher activity,
 * starts each activity the app asks for, and runs the background tasks and timers until the next
 * screen is asked for. With a stream, prints what each screen shows.
 */
public class StartFlow {

    public final StandInServer server;
    private final PrintStream out;
    public Activity current;
    public ActivityController<? extends Activity> controller;
    private String lastShown;

    public StartFlow(PrintStream out) throws IOException {
        // Robolectric hosts the app as an emulator does: the app leaves out Google's push
        // registration on emulators (CommonUtilities.isEmulator), which can't be had here.
        ShadowBuild.setFingerprint("generic/robolectric");
        this.server = StandInServer.start();
        this.out = out;
        CommonUtilities.liveServerUrl = server.url();
        CommonUtilities.useProductionUrls();
    }

    /**
     * The launcher activity of the manifest, started as the launcher starts it, once the
     * manifest's content providers are created, as Android creates them when the process starts.
     */
    @SuppressWarnings("unchecked")
    public Activity launch() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(app, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return start(main);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        settle(300);
        show(current);
        return current;
    }

    /** Runs the main looper and the app's threads for the given time. */
    public void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 15 s for the app to start an activity, then starts it. */
    public Activity next() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return start(intent);
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Waits up to 15 s for the app to start the given activity, skipping others it starts. */
    public Activity nextOf(Class<?> type) throws Exception {
        Activity a;
        while ((a = next()) != null) {
            if (type.isInstance(a)) return a;
        }
        return null;
    }

    /** Fills the login form and presses Login. */
    public void logIn(Activity login, String user, String password) throws Exception {
        login.findViewById(R.id.btnFakeLogin).performClick();
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Clicks the view that shows the text (or its nearest clickable parent). */
    public void click(Activity activity, String text) throws InterruptedException {
        View v = find(activity.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("no \"" + text + "\" on " + texts(activity));
        v.performClick();
        settle(200);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the dialog shown last once they hold the given text; waits up to 15 s for it. */
    public String dialogText(String part) throws InterruptedException {
        String last = null;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                List<String> texts = new ArrayList<>();
                texts(d.getWindow().getDecorView(), texts);
                last = String.join(" | ", texts);
                if (last.contains(part)) return last;
            }
            Thread.sleep(20);
        }
        return last;
    }

    /** The texts the activity's screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) t = "[" + ((EditText) view).getHint() + "]";
            if (t.length() > 0) into.add(t.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), into);
        }
    }

    /** Prints what the activity shows, unless it is what was printed last. */
    public void show(Activity activity) {
        String line = "== " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts(activity));
        if (out == null || line.equals(lastShown)) return;
        lastShown = line;
        out.println(line);
    }

    public void stop() {
        server.stop();
    }
}
