package com.dorroto.phototrap;

import android.app.Activity;

public class Purchases extends Activity {
}
