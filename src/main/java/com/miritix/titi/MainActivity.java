/*
 * Shows a list of four screen titles and starts the matching screen when one is tapped. SCREENS
 * and TITLES are parallel arrays, so the tapped row's position picks both the title shown and the
 * class that is started.
 */
package com.miritix.titi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and the screens' parent (activity_000_classes): lists the four playlist screens
 * by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Package-visible. Its order must match TITLES, because onItemClick indexes it with the row
     * position.
     */
    static final Class<?>[] SCREENS = {
            Audio548682.class, Audio548687.class, Audio548688.class, Audio548689.class
    };
    private static final int[] TITLES = {
            R.string.Audio548682_activity_title, R.string.Audio548687_activity_title,
            R.string.Audio548688_activity_title, R.string.Audio548689_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // The list is built in code, not from a layout; row 0 shows the first title.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position always lies inside SCREENS, since the adapter holds one row per entry of
        // TITLES.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
