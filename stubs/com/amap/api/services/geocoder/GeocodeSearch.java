// Stand-in for the AMap geocoder (com.amap.api.services.geocoder.GeocodeSearch).
// Reverse geocoding goes through android.location.Geocoder on a background thread, and the listener
// hears the answer on the main looper: rCode 1000 on success, as the AMap services answer, another
// code when the lookup fails.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_FAILED = 1900;

    private final Geocoder geocoder;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        geocoder = new Geocoder(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final OnGeocodeSearchListener target = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                RegeocodeResult result = null;
                int rCode = CODE_FAILED;
                try {
                    List<Address> addresses = geocoder.getFromLocation(query.getPoint().getLatitude(),
                            query.getPoint().getLongitude(), 1);
                    String city = "";
                    String province = "";
                    if (addresses != null && addresses.size() > 0) {
                        // Only the first address's locality and admin area are kept, as city and
                        // province, where the AMap service fills a whole address from its own
                        // data.
                        Address address = addresses.get(0);
                        city = address.getLocality() != null ? address.getLocality() : "";
                        province = address.getAdminArea() != null ? address.getAdminArea() : "";
                    }
                    result = new RegeocodeResult(query, new RegeocodeAddress(city, province));
                    rCode = CODE_SUCCESS;
                } catch (IOException e) {
                    Log.e("GeocodeSearch", "reverse geocoding failed", e);
                } catch (IllegalArgumentException e) {
                    Log.e("GeocodeSearch", "reverse geocoding failed", e);
                }
                final RegeocodeResult finalResult = result;
                final int finalCode = rCode;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (target != null) {
                            target.onRegeocodeSearched(finalResult, finalCode);
                        }
                    }
                });
            }
        }).start();
    }
}
