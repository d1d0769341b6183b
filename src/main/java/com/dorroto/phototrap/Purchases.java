package com.dorroto.phototrap;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Stand-in for the app store's billing service, which cannot be reached here: nothing can be
 * bought, so every purchase stays unpaid.
 */
public class Purchases extends Activity {
    /**
     * Whether the full version is paid. Nothing in the app sets it.
     */
    static boolean paid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, R.string.billingunavailable, Toast.LENGTH_LONG).show();
        finish();
    }
}
