package com.dorroto.phototrap;

import android.app.Activity;

public class RemoteControl extends Activity {
}
