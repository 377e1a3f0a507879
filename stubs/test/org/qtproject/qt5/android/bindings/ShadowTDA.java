package org.qtproject.qt5.android.bindings;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Qt's C++ half behind TDA's native method: records each path that Qt receives.
 */
@Implements(TDA.class)
public class ShadowTDA {
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void onReceiveIntentInfo(String path) {
        received.add(path);
    }
}
