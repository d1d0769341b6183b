package com.dorroto.phototrap;

import android.app.Activity;

public class PushOnClickActivity extends Activity {
}
