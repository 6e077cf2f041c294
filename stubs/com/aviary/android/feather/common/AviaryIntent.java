// Stand-in for the Aviary photo editor's intent helper (com.aviary.android.feather.common.AviaryIntent).
package com.aviary.android.feather.common;

import android.content.Context;
import android.content.Intent;

import com.aviary.android.feather.cds.AviaryCdsService;

public class AviaryIntent {

    private AviaryIntent() {
    }

    /** The intent that starts the editor's content service; the stand-in service needs no keys. */
    public static Intent createCdsInitIntent(Context context, String apiKeySecret, String billingPublicKey) {
        return new Intent(context, AviaryCdsService.class);
    }
}
