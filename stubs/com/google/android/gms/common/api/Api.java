// Stand-in for Google Play services' API token (com.google.android.gms.common.api.Api), as LocationServices.API.
package com.google.android.gms.common.api;

public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
