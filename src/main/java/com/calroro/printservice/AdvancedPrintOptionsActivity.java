package com.calroro.printservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the print dialog with the printer in its extras; shows the printer's advanced options.
 */
public class AdvancedPrintOptionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdvancedPrintOptionsFragment fragment = new AdvancedPrintOptionsFragment();
        fragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
