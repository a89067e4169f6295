package com.belvolix.belvolix.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The clear icon follows the typed text through the TextWatcherAdapter that ClearableEditText
 * installs: shown while there is text, hidden when the field is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearableEditTextTest {
    @Test
    public void clearIconFollowsTypedText() {
        ClearableEditText field = new ClearableEditText(RuntimeEnvironment.getApplication());
        field.setText("");
        assertNull(field.getCompoundDrawables()[2]);
        field.append("5");
        assertNotNull(field.getCompoundDrawables()[2]);
    }
}
