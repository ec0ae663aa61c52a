package com.ixririx.ipjh.activity;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README "Start"): starts the stand-in server, launches the app's launcher
 * activity under Robolectric and prints what each screen shows; with -Dipjh.user (and
 * -Dipjh.password, -Dipjh.profile for a user of several profiles, counted from 1) it logs in and
 * shows that user's home. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StartFlow app = new StartFlow(System.out);
        app.server.verbose(true);
        try {
            Activity screen = app.launch();
            while (screen != null && !(screen instanceof LoginActivity)) {
                screen = app.next();
            }
            String user = System.getProperty("ipjh.user", "");
            if (screen == null || user.isEmpty()) {
                return;
            }
            app.logIn(screen, user, System.getProperty("ipjh.password", ""));
            screen = app.next();
            if (screen == null) {
                System.out.println("== " + app.dialogText(""));
                return;
            }
            if (screen instanceof ChooseLoginProfileActivityNew) {
                app.settle(1500);
                RecyclerView profiles = screen.findViewById(R.id.rv_profiles);
                profiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                profiles.layout(0, 0, 1080, 1920);
                app.show(screen);
                int chosen = Integer.parseInt(System.getProperty("ipjh.profile", "1")) - 1;
                app.tap(profiles.getChildAt(chosen).findViewById(R.id.cl_profile));
                screen = app.next();
            }
            app.settle(1500);
            if (screen != null) {
                app.show(screen);
            }
        } finally {
            app.stop();
        }
    }
}
