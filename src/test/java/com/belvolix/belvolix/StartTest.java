/*
 * Runs one Robolectric test with native graphics, so the screen can really be drawn to a bitmap.
 * It follows the launch intent into GoalListView and checks that this activity finishes at once.
 * It then picks up the intent it started and brings LoggedOutView up to a visible window. Finally
 * it walks the view tree to print texts and writes the rendered decor view as a PNG.
 */
package com.belvolix.belvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvolix.belvolix.ui.GoalListView;
import com.belvolix.belvolix.ui.LoggedOutView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Android creates the Application from the manifest and launches the launcher
 * activity; with no account it hands on to the signed-out screen. Prints that screen's texts and
 * saves a picture of it (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherOpensSignedOutScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Belvolix);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(GoalListView.class.getName(), launch.getComponent().getClassName());
        // finish() in onCreate: Android then skips the rest of the lifecycle and destroys it
        assertTrue(Robolectric.buildActivity(GoalListView.class, launch).create().get().isFinishing());

        // Robolectric records started activities instead of launching them; this is the one
        // GoalListView started before finishing.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoggedOutView.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume; visible() attaches the window so the decor view
        // is laid out and has a size.
        Activity screen = Robolectric.buildActivity(LoggedOutView.class, next).setup().visible().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.glv_signin).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.glv_signup).getVisibility());

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen " + screen.getClass().getSimpleName() + ", title: " + screen.getTitle());
        printTexts(root);
        // createBitmap rejects a zero width or height, which is why the activity had to be made
        // visible first.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The property must be set; a null path makes the FileOutputStream constructor throw.
        String file = System.getProperty("start.picture");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped with its whole subtree, so text inside gone containers is not
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts extend TextView, so their labels and contents are printed too;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
