/*
 * Opens every launcher screen in turn through AppHost and checks what a user sees and triggers
 * there: row texts, the service intent and highlight after a tap, the shuffle and repeat buttons,
 * the share intents, Up, and the groups offered by each row's long-press menu. The private helpers
 * lay out the RecyclerView by hand, read rows from it, and turn a long press into the latest
 * AlertDialog and its list of group ids. Every test loops over MainActivity.SCREENS and checks
 * each screen's rows 0 to 3. State shared across one loop, such as the mode preferences, carries
 * from one screen to the next.
 */
package com.miritix.titi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens as the launcher opens them (services run as AppHost runs them; nothing is played):
 * rows, mode buttons, share, Up and the rows' context menus. Rows 0 to 3 of every screen are
 * asset, asset, remote file, stream.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Recreated by setUp before every test, so each test opens its screens on a fresh host.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /** The screen's list, laid out. */
    private static RecyclerView list(Activity screen) {
        // Measuring at exactly 480 by 4000 pixels and then laying out makes the RecyclerView bind
        // holders for the first rows; findViewHolderForAdapterPosition returns null for a position
        // that is not laid out, so the tall height keeps rows 0 to 3 reachable.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static View row(Activity screen, int index) {
        // There is no null check, so asking for a row that was not laid out ends in a
        // NullPointerException rather than a failed assertion.
        return list(screen).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Builds the resource name from the activity's simple class name, for example a screen class
     * Audio548682 with "_track_titles" looks up the array Audio548682_track_titles; a missing
     * array gives identifier 0, and getStringArray then throws.
     */
    private static String[] array(Activity screen, String name) {
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                screen.getClass().getSimpleName() + name, "array", screen.getPackageName()));
    }

    /** Long-presses a row and returns the context menu it opens. */
    static AlertDialog menu(Activity screen, int index) {
        // performLongClick is true only when a listener handled the press, so a row without
        // long-press handling fails here before any dialog is read.
        assertTrue(row(screen, index).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The groups of a menu's items, in order. */
    static List<Integer> groups(AlertDialog menu) {
        List<Integer> groups = new ArrayList<>();
        // Each adapter item is cast to MenuItem, and list positions keep menu order, so an index
        // in the returned list is also the position to click, as the share test relies on.
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            groups.add(((MenuItem) items.getItem(i)).getGroupId());
        }
        return groups;
    }

    private static String sentText(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls read the
        // share intents in the order they were sent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aScreenOpenedShowsItsRows() throws Exception {
        for (int n = 0; n < MainActivity.SCREENS.length; n++) {
            AndromoActivity screen = (AndromoActivity) host.open(n).get();
            String[] titles = array(screen, "_track_titles");
            String[] descriptions = array(screen, "_track_descriptions");
            // Only the first four rows are checked: the asset, asset, remote file and stream rows
            // that every screen has.
            for (int i = 0; i < 4; i++) {
                View row = row(screen, i);
                assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
                assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
            }
        }
    }

    @Test
    public void tappingARowPlaysItAndMarksItCurrent() throws Exception {
        for (int n = 0; n < MainActivity.SCREENS.length; n++) {
            AndromoActivity screen = (AndromoActivity) host.open(n).get();
            row(screen, 2).performClick();
            Intent play = shadowOf(screen.getApplication()).getNextStartedService();
            assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
            // The default of -1 makes a missing TRACK_INDEX extra fail instead of passing as 0.
            assertEquals(2, play.getIntExtra("com.miritix.titi.extra.TRACK_INDEX", -1));
            // redrawn as the service's TRACK_CHANGED broadcast has the screen do
            list(screen).getAdapter().notifyDataSetChanged();
            TextView title = (TextView) row(screen, 2).findViewById(R.id.row_title);
            // Masking with BOLD checks only the bold bit, so a bold italic title also passes.
            assertEquals(Typeface.BOLD, title.getTypeface().getStyle() & Typeface.BOLD);
            assertEquals(screen.getResources().getColor(R.color.current_track),
                    ((ColorDrawable) row(screen, 2).getBackground()).getColor());
            title = (TextView) row(screen, 1).findViewById(R.id.row_title);
            // A null typeface counts as not bold, since a TextView may have none set.
            assertEquals(0, title.getTypeface() == null ? 0 : title.getTypeface().getStyle() & Typeface.BOLD);
        }
    }

    @Test
    public void shuffleAndRepeatButtonsCycleStoreTheirModeAndToast() throws Exception {
        // Each step holds the value stored and the toast shown after one more click. Preferences
        // persist across the screens of one loop, and two shuffle clicks and three repeat clicks
        // leave each mode where it was. That is why the next screen's first clicks give SHUFFLE
        // and ONE_TRACK again.
        String[][] shuffle = { { "SHUFFLE", "Shuffle is on" }, { "SEQUENTIAL", "Shuffle is off" } };
        String[][] repeat = { { "ONE_TRACK", "Repeating the current song" },
                { "ALL_TRACKS", "Repeating all songs" }, { "OFF", "Repeat is off" } };
        for (int n = 0; n < MainActivity.SCREENS.length; n++) {
            AndromoActivity screen = (AndromoActivity) host.open(n).get();
            ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
            List<ColorFilter> tints = new ArrayList<>();
            for (String[] step : shuffle) {
                indicator.performClick();
                assertEquals(step[0], screen.getSharedPreferences("com.miritix.titi.AudioActivity", 0)
                        .getString("PLAYLIST_MODE", null));
                assertEquals(step[1], ShadowToast.getTextOfLatestToast());
                tints.add(indicator.getColorFilter());
            }
            // on: the (dark) toolbar theme's primary text colour, white; off: its secondary one
            assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), tints.get(0));
            // Only that the off tint differs from the on tint is checked, not its exact colour.
            assertNotEquals(tints.get(0), tints.get(1));
            for (String[] step : repeat) {
                screen.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(step[0], screen.getSharedPreferences("com.miritix.titi.AudioActivity", 0)
                        .getString("REPEAT_MODE", null));
                assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        for (int n = 0; n < MainActivity.SCREENS.length; n++) {
            AndromoActivity screen = (AndromoActivity) host.open(n).get();
            String title = array(screen, "_track_titles")[2];
            // The toolbar's share item is fed straight to onOptionsItemSelected; the first
            // intent's text only has to start with "Listening to ".
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            assertTrue(sentText(screen).startsWith("Listening to "));
            AlertDialog menu = menu(screen, 2);
            // indexOf(4) is the position of the first group 4 item; if the menu has none it is -1,
            // and the click fails.
            shadowOf(menu).clickOnItem(groups(menu).indexOf(4));
            // Idling the main looper runs whatever the click posted, so the second send intent is
            // queued before sentText reads it.
            ShadowLooper.idleMainLooper();
            assertTrue(sentText(screen).contains(title));
        }
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        for (int n = 0; n < MainActivity.SCREENS.length; n++) {
            AndromoActivity screen = (AndromoActivity) host.open(n).get();
            ActionBar bar = screen.getSupportActionBar();
            assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // Up must be consumed (true), start MainActivity and finish the screen.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aRowsMenuOffersItsGroups() throws Exception {
        for (int n = 0; n < MainActivity.SCREENS.length; n++) {
            AndromoActivity screen = (AndromoActivity) host.open(n).get();
            // The screen's items first (track info leads), then play; the cache actions only for
            // the remote file.
            List<Integer> asset = groups(menu(screen, 0));
            assertEquals(6, (int) asset.get(0));
            // Only the tail from group 14 on is compared, so the screen's own items ahead of it
            // may vary; a menu without group 14 makes indexOf -1 and subList throws. List.toString
            // gives the "[14]" form compared here.
            assertEquals("[14]", asset.subList(asset.indexOf(14), asset.size()).toString());
            List<Integer> remote = groups(menu(screen, 2));
            assertEquals("[14, 18, 11, 12, 13, 19]", remote.subList(remote.indexOf(14), remote.size()).toString());
            List<Integer> stream = groups(menu(screen, 3));
            assertEquals("[14]", stream.subList(stream.indexOf(14), stream.size()).toString());
            // The current track while it plays: pause and stop; back to its start unless a stream.
            Field field = screen.getClass().getDeclaredField("playlist");
            field.setAccessible(true);
            Playlist playlist = (Playlist) field.get(screen);
            // The current index and playback state are set directly, with no service involved; the
            // menu is read again after each change, so it must be built anew on every long press
            // from the playlist as it then is.
            playlist.setCurrentIndex(0);
            playlist.playbackState = AudioService.PlaybackState.Playing;
            asset = groups(menu(screen, 0));
            assertEquals("[14, 16, 17, 18]", asset.subList(asset.indexOf(14), asset.size()).toString());
            playlist.setCurrentIndex(3);
            playlist.playbackState = AudioService.PlaybackState.Paused;
            stream = groups(menu(screen, 3));
            assertEquals("[14, 17]", stream.subList(stream.indexOf(14), stream.size()).toString());
        }
    }
}
