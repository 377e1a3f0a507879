package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TDAActivityTest {
    @Test
    public void start() {
        TDAActivity a = Robolectric.buildActivity(TDAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertSame(a, TDAActivity.currentActivity);
        assertEquals(31, a.wait_for_permissions);
        System.out.println("PKG " + a.getPackageName());
    }
}
