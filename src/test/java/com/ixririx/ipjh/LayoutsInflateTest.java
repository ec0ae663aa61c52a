package com.ixririx.ipjh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates every layout of src/main/res/layout with the app's theme and fails on the first that
 * doesn't inflate.
 * The resources that the code names by number must have those numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // An activity's inflater, as a <fragment> tag needs one; the activity has the app's theme.
        Activity context = Robolectric.buildActivity(Activity.class).create().get();
        context.setTheme(R.style.AppTheme);
        LayoutInflater inflater = context.getLayoutInflater();
        File[] files = new File("src/main/res/layout").listFiles();
        assertNotNull(files);
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().replace(".xml", "");
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            assertTrue("no id for layout " + name, id != 0);
            try {
                assertNotNull(inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }
        assertTrue(files.length > 0);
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
}
