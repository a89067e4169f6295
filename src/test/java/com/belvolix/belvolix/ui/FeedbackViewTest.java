package com.belvolix.belvolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Feedback, opened from the settings with the current user: the chosen type, the text and, for a
 * bug report that asks for it, the device info and the log go to an e-mail app through a chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackViewTest {
    @Test
    public void bugReportWithDeviceInfoAndLogAndPlainIdea() throws Exception {
        TestSupport.signIn("alice", "alicepw");

        Intent email = send(R.id.fb_type_bug, "It crashed", true);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("Beedroid: Bug report (alice)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("It crashed\n\nDevice and application info:"));
        assertTrue(text, text.contains("App version: 5.2.0\nAndroid SDK: 35\n"));
        assertTrue(text, text.contains("PUSH_DETAILS_LAST_MESSAGE_TIMESTAMP: never\n"));
        assertTrue(text, text.contains("\nBelvolix logs:\n"));

        email = send(R.id.fb_type_idea, "More colours", true);
        assertEquals("Beedroid: New idea (alice)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("More colours", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Fills in the form, taps send and returns the e-mail intent the chooser was given. */
    private static Intent send(int type, String message, boolean deviceInfo) throws InterruptedException {
        Intent start = new Intent().putExtra("user", "alice");
        FeedbackView screen = Robolectric.buildActivity(FeedbackView.class, start).setup().get();
        screen.findViewById(type).performClick();
        ((EditText) screen.findViewById(R.id.fb_text)).setText(message);
        ((CheckBox) screen.findViewById(R.id.fb_debuginfo)).setChecked(deviceInfo);
        screen.findViewById(R.id.fb_send).performClick();
        // the log is collected in the background
        long end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
