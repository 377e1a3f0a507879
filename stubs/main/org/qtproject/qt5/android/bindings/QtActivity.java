package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt for Android's QtActivity, the host activity that loads Qt's C++ half. Here it
 * is a plain Activity; the C++ half is played by the shadows in stubs/test.
 */
public class QtActivity extends Activity {
}
