package com.dorroto.phototrap;

import android.app.Activity;

public class PrivacyPolicy extends Activity {
}
