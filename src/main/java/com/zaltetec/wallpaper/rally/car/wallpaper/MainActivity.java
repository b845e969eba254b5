/*
 * Builds the launcher list from the gallery title strings and, on a tap, starts the gallery screen
 * at the tapped row's index. The layout comes from the base class's setContentView hook, which
 * runs inside super.onCreate, so the list view exists by the time onCreate looks it up.
 */
package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the galleries and opens the chosen one.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to GALLERY_TITLES: the row labelled by GALLERY_TITLES[i] starts GALLERY_CLASSES[i],
     * so a tap on row 2 starts Gallery185480_Content.
     */
    private static final Class<?>[] GALLERY_CLASSES = { Gallery185476_Content.class,
            Gallery185478_Content.class, Gallery185480_Content.class };
    private static final int[] GALLERY_TITLES = { R.string.Gallery185476_activity_title,
            R.string.Gallery185478_activity_title, R.string.Gallery185480_activity_title };

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[GALLERY_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(GALLERY_TITLES[i]);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds one row per title in array order, so position indexes this array
        // directly.
        startActivity(new Intent(this, GALLERY_CLASSES[position]));
    }
}
