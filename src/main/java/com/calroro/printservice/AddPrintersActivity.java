package com.calroro.printservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that shows the Add Printers layout
 */
public class AddPrintersActivity extends Activity {

    /**
     * Inflates the Add Printers layout; this activity keeps no other state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_printers);
    }
}
