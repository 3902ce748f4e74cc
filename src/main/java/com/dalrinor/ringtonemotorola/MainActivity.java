/*
 * Builds a ListView of the screen titles and starts the screen whose class name sits at the same
 * position.
 */
package com.dalrinor.ringtonemotorola;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel arrays: row i shows TITLES[i] and opens SCREENS[i], so both
     * must keep the same order and length.
     */
    static final String[] SCREENS = {
            "com.dalrinor.ringtonemotorola.Audio368158", "com.dalrinor.ringtonemotorola.Audio368174",
            "com.dalrinor.ringtonemotorola.Audio368175", "com.dalrinor.ringtonemotorola.Audio368177"};

    private static final int[] TITLES = {
            R.string.Audio368158_activity_title, R.string.Audio368174_activity_title,
            R.string.Audio368175_activity_title, R.string.Audio368177_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the activity by its class name; a name with no declared activity makes
        // startActivity throw.
        startActivity(new Intent().setClassName(this, SCREENS[position]));
    }
}
