package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

/** Test support: logs in through the real screens and puts a fragment into the home's frame as the app does. */
public class Screens {

    public final StartFlow app;
    public androidx.fragment.app.FragmentActivity home;

    public Screens() throws Exception {
        app = new StartFlow(null);
    }

    /** Logs the seeded user in (password estate123) and waits for the given home. */
    public Activity logIn(String user, Class<?> homeType) throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), user, "estate123");
        home = (FragmentActivity) app.nextOf(homeType);
        app.settle(1000);
        return home;
    }

    /** Taps the home's tab (3 is More in every home), and lets it load. */
    public void tab(int index) throws Exception {
        app.tap(CommonUtilities.bottomNavigation.getChildAt(index));
        app.settle(1500);
    }

    /** Taps the view (looked up by id), lets it load and answers what the home shows. */
    public List<String> tap(View view) throws Exception {
        app.tap(view);
        app.settle(1500);
        return StartFlow.texts(home);
    }

    /** Taps what shows the string's text on the home's screen, lets it load and answers what it shows. */
    public List<String> tap(int text) throws Exception {
        app.click(home, home.getString(text));
        app.settle(1500);
        return StartFlow.texts(home);
    }

    /** Taps the More tab's item of the given name and answers what its screen shows. */
    public List<String> more(int item) throws Exception {
        tab(3);
        return tap(item);
    }

    /** The screen shown in the home's frame. */
    public Fragment top() {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Adds the fragment to the home's frame_container with the FRAGMENT_FROM the caller names, and lets it load. */
    public <F extends Fragment> F open(F fragment, String from) throws Exception {
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putString("FRAGMENT_FROM", from);
        fragment.setArguments(args);
        home.getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, fragment).addToBackStack(from).commit();
        app.settle(2500);
        return fragment;
    }

    /** The texts the view shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> into = new ArrayList<>();
        collect(view, into);
        return into;
    }

    private static void collect(View view, List<String> into) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    public void stop() {
        app.stop();
    }
}
