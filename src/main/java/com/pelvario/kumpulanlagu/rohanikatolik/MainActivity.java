/*
 * Lists the four audio screen titles and starts the activity of the row that is tapped.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the audio screens by title and opens the tapped one.
 */
public class MainActivity extends ListActivity {

    /**
     * This array runs parallel to TITLES: the row at a position opens the class at the same index
     * here, so both arrays must keep the same order and length.
     */
    private static final Class<?>[] SCREENS = {
            Audio347041.class, Audio347042.class, Audio347043.class, Audio347044.class
    };
    private static final int[] TITLES = {
            R.string.Audio347041_activity_title, R.string.Audio347042_activity_title,
            R.string.Audio347043_activity_title, R.string.Audio347044_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resource ids are turned into text once, in the current locale, when the activity is
        // created.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
