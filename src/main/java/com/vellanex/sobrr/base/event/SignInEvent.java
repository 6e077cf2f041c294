/*
 * Bundles a sign-in JSONObject response with the phone, password, third-party user id, profile
 * Bitmap and login type, all stored unchanged by the constructor in public fields.
 */
package com.vellanex.sobrr.base.event;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class SignInEvent {
    public JSONObject response;
    public String phone;
    public String password;
    public String thirdUserId;
    public Bitmap profPic;
    public String loginType;

    public SignInEvent(JSONObject response, String phone, String password, String thirdUserId, Bitmap profPic, String loginType) {
        this.response = response;
        this.phone = phone;
        this.password = password;
        this.thirdUserId = thirdUserId;
        this.profPic = profPic;
        this.loginType = loginType;
    }
}
