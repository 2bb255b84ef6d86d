/*
 * Builds the start screen's list from R.array.start_screens, whose entries are title string
 * resources. Each entry gives both the shown title and the activity class opened on a tap. The two
 * arrays are filled in the same order, so a list position indexes both.
 */
package com.pelberix.soundeffects;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the sound screens of R.array.start_screens by their titles and opens
 * the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private static final String TITLE_SUFFIX = "_activity_title";
    private String[] screenClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.app_name);
        final TypedArray screens = this.getResources().obtainTypedArray(R.array.start_screens);
        final String[] titles = new String[screens.length()];
        this.screenClasses = new String[screens.length()];
        for (int i = 0; i < titles.length; i++) {
            final int titleRes = screens.getResourceId(i, 0);
            final String name = this.getResources().getResourceEntryName(titleRes);
            titles[i] = this.getString(titleRes);
            // The class name is the package plus the resource entry name without its
            // "_activity_title" suffix: entry "drums_activity_title" gives "<package>.drums".
            this.screenClasses[i] = this.getPackageName() + "." + name.substring(0, name.length() - TITLE_SUFFIX.length());
        }
        // Called only after every title and class has been read, because the typed array must not
        // be used once recycled.
        screens.recycle();
        final ListView list = (ListView) this.findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.start_main);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes screenClasses because the adapter shows titles in the same order.
        this.startActivity(new Intent().setClassName(this, this.screenClasses[position]));
    }
}
