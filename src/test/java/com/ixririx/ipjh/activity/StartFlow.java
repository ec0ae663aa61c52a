package com.ixririx.ipjh.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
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
    /** The phone's location fix: at the estate (the seed's company). */
    private final Location fix = new Location(LocationManager.GPS_PROVIDER);

    public StartFlow(PrintStream out) throws IOException {
        // Robolectric hosts the app as an emulator does: the app leaves out Google's push
        // registration on emulators (CommonUtilities.isEmulator), which can't be had here.
        ShadowBuild.setFingerprint("generic/robolectric");
        this.server = StandInServer.start();
        this.out = out;
        CommonUtilities.liveServerUrl = server.url();
        CommonUtilities.useProductionUrls();
        JSONObject estate = server.store().find("company", "companyId", "101");
        fix.setLatitude(estate.optDouble("latitude"));
        fix.setLongitude(estate.optDouble("longitude"));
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
        ActivityController<? extends Activity> built = Robolectric.buildActivity(type, intent);
        // the phone's fix reaches the screen's own LocationManager (Robolectric keeps one a context)
        shadowOf((LocationManager) built.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        controller = built.setup();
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
        tap(login.findViewById(R.id.btnFakeLogin));
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        tap(login.findViewById(R.id.btnLogin));
    }

    /** Taps the view that shows the text (or its nearest clickable parent, or its list row). */
    public void click(Activity activity, String text) throws InterruptedException {
        View v = find(activity.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) throw new AssertionError("no \"" + text + "\" on " + texts(activity));
        tap(v);
    }

    /** Taps the view as a finger does (a list row through its list), once a user could tap it. */
    public void tap(View view) throws InterruptedException {
        tappable(view);
        if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (view.getParent() instanceof RecyclerView && !view.hasOnClickListeners()) {
            // a row of a list that reads its taps from touches: a finger down and up on the row
            touch((View) view.getParent(), view.getX() + view.getWidth() / 2f, view.getY() + view.getHeight() / 2f);
        } else {
            view.performClick();
        }
        settle(200);
    }

    /** Touches the bar's given star (from 1) as a finger does, once a user could tap the bar. */
    public void rate(RatingBar bar, int star) throws InterruptedException {
        tappable(bar);
        float stars = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        touch(bar, bar.getPaddingLeft() + stars * (star - 0.5f) / bar.getNumStars(), bar.getHeight() / 2f);
        settle(200);
    }

    /** A finger down and up at x, y of the view. */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Swipes the row to the left as a finger does, which reveals its actions. */
    public void swipeLeft(View row) throws InterruptedException {
        tappable(row);
        float from = row.getWidth() * 0.9f, to = row.getWidth() * 0.1f, y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        settle(200);
    }

    /** Holds the view down as a finger does, once a user could tap it. */
    public void longPress(View view) throws InterruptedException {
        tappable(view).performLongClick();
        settle(200);
    }

    /**
     * Refuses a view that a user couldn't tap: one that isn't shown, one with no width or height
     * once its screen is measured at phone size (1080x1920), or one that shows neither a word nor
     * an image in itself or its children. The screen is only measured there, not laid out, so its
     * lists keep their rows; the next pass lays it out at the window's size again.
     */
    public static View tappable(View view) {
        if (view == null) throw new AssertionError("no view to tap");
        // what the last layout posted (a spinner's selection) runs before the finger lands
        shadowOf(Looper.getMainLooper()).idle();
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.requestLayout();
        String name = view.getClass().getSimpleName();
        try {
            if (view.getId() != View.NO_ID) name = view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException setInCode) {
            // an id the code gives a view it builds (setId) names no resource
        }
        if (!view.isShown()) throw new AssertionError(name + " is not shown");
        if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
            throw new AssertionError(name + " is " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight() + " px at 1080x1920");
        }
        if (!showsWordOrImage(view)) throw new AssertionError(name + " shows neither a word nor an image");
        return view;
    }

    private static boolean showsWordOrImage(View v) {
        if (v.getVisibility() != View.VISIBLE || v.getMeasuredWidth() == 0 || v.getMeasuredHeight() == 0) return false;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0 || (t.getHint() != null && t.getHint().length() > 0)) return true;
            for (Drawable d : t.getCompoundDrawables()) if (d != null) return true;
            if (v instanceof CompoundButton && ((CompoundButton) v).getButtonDrawable() != null) return true;
        }
        if (v instanceof ImageView && (((ImageView) v).getDrawable() != null || v.getBackground() != null)) return true;
        if (v instanceof RatingBar && ((RatingBar) v).getProgressDrawable() != null) return true; // its stars
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsWordOrImage(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** The shown view under view that shows the text. */
    public static View find(View view, String text) {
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

    /** A day of the seed (yyyy-MM-dd), moved as the stand-in moves the seed's dates to today, in the pattern given. */
    public static String seeded(String day, String pattern) {
        return java.time.LocalDate.parse(day).plusDays(java.time.temporal.ChronoUnit.DAYS.between(stubs.backend.Store.SEEDED, java.time.LocalDate.now()))
                .format(java.time.format.DateTimeFormatter.ofPattern(pattern, java.util.Locale.ENGLISH));
    }

    /** The one screen the home's frame shows; fails when a screen is drawn over another. */
    public static Fragment screenShownAlone(Activity home) {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment s : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (s.getId() == R.id.frame_container && s.isVisible()) shown.add(s);
        }
        org.junit.Assert.assertEquals(shown.toString(), 1, shown.size());
        return shown.get(0);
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
