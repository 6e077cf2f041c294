// Stand-in for the Baidu Frontia push service set-up (com.baidu.frontia.FrontiaApplication).
// No push service is reached, so there is nothing to set up.
package com.baidu.frontia;

import android.content.Context;

public class FrontiaApplication {

    private FrontiaApplication() {
    }

    public static void initFrontiaApplication(Context context) {
    }
}
