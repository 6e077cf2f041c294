/*
 * Adapts the HTTP client's JSON callbacks to a set of overridable hooks. A 200 reply goes first to
 * handle(JSONObject). Then, when it carries a response code, it goes through a check that shows
 * backend errors. All three failure callbacks funnel into handleFailure, which signs out on 401
 * and otherwise calls handleNormalFailure and then outputLog. Subclasses override the empty hooks
 * they need.
 */
package com.vellanex.sobrr.base.network;

import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.services.s3.model.PutObjectResult;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SobrrResponseHandler extends JsonHttpResponseHandler {

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Other success codes reach no hook.
        if(statusCode == 200){           //status code 200
            handle(response);

            // The response_code lookup runs only when that text appears somewhere in the
            // serialized body.
            try {

                //check response code " response_code" equal "failure" or "success"
                if(response.toString().contains(NetworkConstants.BACKEND_RESPONSE_CODE)) {
                    String responseCode = response.getString(NetworkConstants.BACKEND_RESPONSE_CODE);   //failure success
                    JSONArray errors = new JSONArray();  //empty array to put in
                    // Only "failure" pulls the errors array; any other code passes an empty one.
                    if(responseCode.equals(NetworkConstants.BACKEND_FAILURE)){
                        errors = response.getJSONArray(NetworkConstants.BACKEND_ERRORS);   //"errors"
                    }
                    // Passes the HTTP status, not the backend response code, together with the
                    // errors and the body.
                    handle(statusCode, errors, response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		Log.e("Backend failure", errorResponse == null ? "" : errorResponse.toString());
		// Object, array and plain-text bodies each fill one slot of handleFailure and leave the
		// others null.
		handleFailure(statusCode, null, errorResponse, "");
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		Log.e("Backend failure", errorResponse == null ? "" : errorResponse.toString());
		handleFailure(statusCode, errorResponse, null, "");
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		Log.e("Backend failure", responseString == null ? "" : responseString);
		handleFailure(statusCode, null, null, responseString);
	}

	public void handleFailure(int statusCode, JSONArray errorArr, JSONObject errorObj, String errorStr) {
		// unauthorized: sign out unless already signing out
		if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// Skips signing out again while the flag shows a sign-out already under way.
			if (!SobrrActionUtil.signOut) {
				SobrrActionUtil.signOut(false);
			}
		} 
		else if (statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
			// Later sources win: a non-empty string beats the object, which beats the array.
			String error = "";
			if (errorArr != null) {
				error = errorArr.toString();
			}
			if (errorObj != null) {
				error = errorObj.toString();
			}
			if (errorStr != null && !errorStr.equals("")) {
				error = errorStr;
			}
			if (!TextUtils.isEmpty(error)) {
			}
			
			// Runs for every non-401 failure, whether or not any error text was found.
			handleNormalFailure();
			outputLog();
		}

	}

	/**
	 * Shows a network or backend error only when SobrrErrorUtil finds the reply not error-free. A
	 * JSONException raised here is caught in onSuccess.
	 */
	public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
		if (!SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
			SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
		}
	}

	// handler
	public void handle(String backendId) {
	}

	/**
	 * Receives the raw body of every 200 reply before the response-code check.
	 */
	public void handle(JSONObject response) {
	}

	public void handle(JSONArray responseArr) {
	}

	public void handle(boolean value) {
	}

	public void handle(String cursor, int status) {
	}
	
	// S3 for PutObjectResult
	public void handleS3(PutObjectResult obj, String urlString) {
	}

	// normal failure
	public void handleNormalFailure() {
	}

	protected void outputLog() {
	}
}
