/*
 * Opens the launcher, checks that its list shows the four screen titles in order, and checks that
 * tapping position 2 starts the Audio548688 screen.
 */
package com.miritix.titi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheFourScreensAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = {"Morning tunes", "Evening radio", "Night sounds", "Weekend mix"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }

        // No view is passed, since the click is dispatched by position 2 and id 2.
        list.performItemClick(null, 2, 2);

        assertEquals(Audio548688.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
