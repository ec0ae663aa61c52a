package com.ixririx.ipjh.fragment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.StandInServer;

/**
 * Test support of the panic, report and survey jobs: the stand-in server with a seeded user's
 * session, and a home-like activity whose frame_container takes the screen as the app puts it there.
 */
public class JobHost {
    public final StandInServer server;
    public AppCompatActivity activity;

    public JobHost() throws Exception {
        server = StandInServer.start();
        CommonUtilities.liveServerUrl = server.url();
        CommonUtilities.useProductionUrls();
    }

    /** The seeded user (userId n, profile 500 + n) signed in with the given user type. */
    public JobHost as(int userId, String type) throws Exception {
        String token = "t" + userId;
        server.store().table("session").add(new JSONObject().put("token", token).put("userId", "" + userId)
                .put("profileId", "" + (500 + userId)).put("status", "Active"));
        new SessionManager(RuntimeEnvironment.getApplication()).saveFullSession(token, "" + userId, "101", "101",
                "NEIGHBOURHOOD", "HIGHRISE", type, "U", "M", "", "Estate", "101", "", "", "", "1", "", "", "" + (500 + userId), "");
        return this;
    }

    /** Puts the fragment into frame_container above a first screen, then lets its calls finish. */
    public <F extends Fragment> F open(F fragment, String... args) throws Exception {
        Bundle bundle = new Bundle();
        for (int i = 0; i + 1 < args.length; i += 2) bundle.putString(args[i], args[i + 1]);
        if (fragment.getArguments() == null) fragment.setArguments(bundle);
        if (activity == null) {
            activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            FrameLayout frame = new FrameLayout(activity);
            frame.setId(R.id.frame_container);
            activity.setContentView(frame);
            activity.getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new Fragment()).addToBackStack("root").commit();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
        settle();
        return fragment;
    }

    public Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Runs the main looper and the app's threads for two seconds. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The texts the view shows, in layout order. */
    public static String texts(View view) {
        List<String> into = new ArrayList<>();
        texts(view, into);
        return String.join(" | ", into);
    }

    private static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) into.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    public void stop() {
        server.stop();
    }
}
