/*
 * Checks in Robolectric that after signing in and picking refresh from the goal list's menu, the
 * list shows four goals in a fixed order. It also checks that the first row's safety-buffer label
 * has text and enough contrast against its background, and that tapping the second row starts the
 * goal detail screen for that user and goal.
 */
package com.belvolix.belvolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The goal list: after a sync it shows the account's goals by urgency, and a tap opens the goal.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalListViewTest {
    @Test
    public void syncedGoalsListedByUrgencyAndTapOpensGoal() throws Exception {
        TestSupport.signIn("alice", "alicepw");
        GoalListView activity = Robolectric.buildActivity(GoalListView.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        RecyclerView list = activity.findViewById(R.id.glv_goallist);
        // seed order of the earliest of goal date and lose date
        List<String> expected = Arrays.asList("pushups", "steps", "reading", "weight");
        List<String> shown = new ArrayList<>();
        // The refresh finishes asynchronously, so this polls up to 100 times and advances the main
        // looper 100 ms each round, about 10 s of looper time in all. It stops as soon as the rows
        // match; if they never do, the assertion below fails and shows the last rows read.
        for (int i = 0; i < 100 && !expected.equals(shown); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown.clear();
            for (int j = 0; j < list.getChildCount(); j++) {
                shown.add(((TextView) list.getChildAt(j).findViewById(R.id.gli_goal)).getText().toString());
            }
        }
        assertEquals(expected, shown);
        TextView safebuf = list.getChildAt(0).findViewById(R.id.gli_safebuf);
        assertTrue(safebuf.getText().length() > 0);
        int lane = ((ColorDrawable) safebuf.getBackground()).getColor();
        // The cast throws ClassCastException if the row's background is anything other than a
        // plain ColorDrawable, so the lane colour must be set as a solid colour.
        assertTrue(TestSupport.contrast(safebuf.getCurrentTextColor(), lane) >= 4.5);

        // In the order asserted above, index 1 is steps, so the started intent must name that
        // goal.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoalDetailView.class.getName(), started.getComponent().getClassName());
        assertEquals("alice", started.getStringExtra("user"));
        assertEquals("steps", started.getStringExtra("goal"));
    }
}
