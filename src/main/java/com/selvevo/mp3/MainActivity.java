/*
 * Builds the start list from two resource arrays, class names and titles, which share positions,
 * and appends one store entry after them. A tap at a position below the class count starts the
 * activity named at that position in the class array; any later position runs the store action.
 */
package com.selvevo.mp3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start screen: a header, one entry per screen of R.array.start_entry_classes, then the store.
 */
public class MainActivity extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.start_entry_classes);
        List<String> titles = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.start_entry_titles)));
        // The store title goes last, so its position equals classes.length when both arrays have
        // the same length.
        titles.add(getString(R.string.Googleplay_1578498562_e9e71068d1_title));
        ListView entries = (ListView) findViewById(R.id.entries);
        entries.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        entries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with 3 classes, positions 0 to 2 open screens and position 3 opens the
                // store.
                if (position < classes.length) {
                    startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
                } else {
                    new Googleplay_1578498562_e9e71068d1().runIntent(MainActivity.this);
                }
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }
}
