package com.ixririx.ipjh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates every layout of src/main/res/layout with the app's theme and fails on the first that
 * doesn't inflate. A layout that names a view class not yet in the build is left out and listed.
 * The resources that the code names by number must have those numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    private static final Pattern TAG = Pattern.compile("<([A-Za-z][\\w.]*)[\\s/>]|android:name=\"([\\w.]+)\"");

    @Test
    public void everyLayoutInflates() throws Exception {
        // An activity's inflater, as a <fragment> tag needs one; the activity has the app's theme.
        Activity context = Robolectric.buildActivity(Activity.class).create().get();
        context.setTheme(R.style.AppTheme);
        LayoutInflater inflater = context.getLayoutInflater();
        File[] files = new File("src/main/res/layout").listFiles();
        assertNotNull(files);
        Arrays.sort(files);
        List<String> waiting = new ArrayList<>();
        int inflated = 0;
        for (File file : files) {
            String name = file.getName().replace(".xml", "");
            String missing = missingClass(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            if (missing != null) {
                waiting.add(name + " (" + missing + ")");
                continue;
            }
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            assertTrue("no id for layout " + name, id != 0);
            try {
                assertNotNull(inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
            inflated++;
        }
        System.out.println(inflated + " layouts inflated; waiting for their view classes: " + waiting);
        assertTrue(inflated > 0);
    }

    /** Resources that the code names by number (drawables, raw sounds, app.res holders) have those numbers. */
    @Test
    public void numbersInTheCodeNameResources() {
        Object[][] used = {
                {2131231770, "drawable"}, {2131231280, "drawable"}, {2131230996, "drawable"}, {2131231283, "drawable"},
                {2131231369, "drawable"}, {2131231883, "drawable"}, {2131230900, "drawable"}, {2131231906, "drawable"},
                {2131231917, "drawable"}, {2131231500, "drawable"}, {2131231499, "drawable"}, {2131231474, "drawable"},
                {2131231482, "drawable"}, {2131231350, "drawable"}, {2131231351, "drawable"}, {2131231687, "drawable"},
                {2131755008, "raw"}, {2131755010, "raw"}, {app.res.ColorIds.colorPrimary, "color"},
                {app.res.DimenIds.marginDimen, "dimen"}, {app.res.LayoutIds.layoutId, "layout"},
                {app.res.StyleIds.dialogStyle, "style"}, {app.res.ext.IconIds.iconBack, "dimen"},
                {app.res.ext.MenuIds.menuMain, "layout"}};
        Context context = RuntimeEnvironment.getApplication();
        for (Object[] u : used) {
            assertEquals("type of " + u[0], u[1], context.getResources().getResourceTypeName((Integer) u[0]));
        }
        assertEquals("ic_toolbar_back", context.getResources().getResourceEntryName(2131231770));
        assertEquals("alarm", context.getResources().getResourceEntryName(2131755008));
    }

    /** The first view class that the layout names and the class path lacks, or null. */
    private static String missingClass(String xml) {
        Matcher m = TAG.matcher(xml);
        while (m.find()) {
            String tag = m.group(1) != null ? m.group(1) : m.group(2);
            if (!tag.contains(".") || tag.startsWith("android.")) {
                continue;
            }
            try {
                Class.forName(tag, false, LayoutsInflateTest.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return tag;
            }
        }
        return null;
    }
}
