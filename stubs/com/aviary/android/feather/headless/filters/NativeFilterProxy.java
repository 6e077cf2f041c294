// Stand-in for the Aviary photo editor's native filter loader (com.aviary.android.feather.headless.filters.NativeFilterProxy).
// The stand-in editor has no native filters to load.
package com.aviary.android.feather.headless.filters;

import android.content.Context;

public class NativeFilterProxy {

    private NativeFilterProxy() {
    }

    public static void init(Context context) {
    }
}
