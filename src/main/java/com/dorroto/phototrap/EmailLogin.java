package com.dorroto.phototrap;

import android.app.Activity;

public class EmailLogin extends Activity {
}
