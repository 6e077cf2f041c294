/*
 * Turns a backend reply, given as an HTTP status, an errors array and a response object, into
 * error codes, messages and yes/no checks, and shows error toasts through SobrrMessageBanner.
 * getErrorCode decides the outcome, and isErrorFree tests its -1 result. The banner helpers map
 * codes 0, 1 and 2, or the first error's message, to banners. Every reader looks only at the first
 * entry of the errors array, and most helpers return a default value when JSON parsing fails.
 */
package com.vellanex.sobrr.base.util;

import android.util.Log;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.network.NetworkConstants;

import java.net.HttpURLConnection;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class for analysis and conclusion of error occured.
 *
 */
public class SobrrErrorUtil {
    public static final String ACTION_BAR_SET_TITLE_TAG = "action bar set title";
    public static final String NETWORK_PROBLEM = "Network problem. Make try again";

    public static final String VERIFIED = "verified";

    /**
     * Check if verification code is correct,
     * Note: when ${response} is null, return true. In other words,
     * the response should be determined by ${errorCode} first, and then check VERIFIED if ${errorCode} is -1, which means no errors
     */
    public static boolean isVerificationCodeCorrect(JSONObject response) {
        // A response that is present but has no boolean under the "verified" key throws
        // JSONException, which is swallowed, so the result stays false.
        boolean verified = false;

        try {
            verified = response != null ? response.getBoolean(VERIFIED) : true;
        } catch (JSONException e) {
        }

        return verified;
    }

    /**
     * If no errors returned from backend
     */
    public static boolean isErrorFree(int status, JSONArray errors, JSONObject response) {
        // errors must be non-null here, as in getErrorCode, because its length is read before
        // anything else.
        return getErrorCode(status, errors, response) == -1;
    }

    /**
     * Check if any errors occurs, if has errors, return the error code Otherwise, return no error code. Here are the
     * rules:
     * 
     * Backend_Error_Code from the first backend error, No_Error_Code = -1, Status_Error_Code = -2,
     * Error_Parse_Failure = -3, Response_Null_Error_Code = -4
     */
    public static short getErrorCode(int status, JSONArray errors, JSONObject response) {
        JSONObject errorJson = null;
        // -3 is kept only when the first error cannot be read. The message is read before the
        // code, so a missing message key also skips the code.
        short errorCode = -3;

        // Branches are tested in order. Status 200 with [] and a response gives -1. Status 200
        // with [{code 5}] gives 5. Status 500 with [] gives -2. Status 200 with [] and a null
        // response gives -4.
        if (status == 200 && errors.length() == 0 && response != null) {
            // no error
            errorCode = -1;
        } else if (errors.length() > 0) {
            // error
            try {
                errorJson = errors.getJSONObject(0);
                Log.e("SobrrErrorUtil", String.format("Error occurs when response code is %d and error message is %s",
                        Integer.valueOf(status), errorJson.getString(NetworkConstants.BACKEND_ERROR_MSG)));
                // The cast to short keeps only the low 16 bits, so backend codes outside the short
                // range come out changed.
                errorCode = (short) errorJson.getInt(NetworkConstants.BACKEND_ERROR_CODE);
            } catch (JSONException e) {
            }
        } else if (status != 200) {
            errorCode = -2;
        } else if (response == null) {
            errorCode = -4;
        }

        return errorCode;
    }

    public static boolean isStringInErrorMessage(String string, int status, JSONArray errors) {
        String errorMessage = getErrorMessage(status, errors);
        // When there is no message, the result is false rather than an exception.
        return errorMessage != null ? errorMessage.contains(string) : false;
    }

    public static String getErrorMessage(int status, JSONArray errors) {
        String errorMessage = null;
        JSONObject errorJson = null;

        // Only the first error's message is returned. Status 200 with [], any other status with
        // [], or a parse failure all leave null. For example, status 404 with [] gives null.
        if (status == 200 && errors.length() == 0) {

        } else if (errors.length() > 0) {
            try {
                errorJson = errors.getJSONObject(0);
                errorMessage = errorJson
                        .getString(NetworkConstants.BACKEND_ERROR_MSG);
            } catch (JSONException e) {
            }
        }

        return errorMessage;
    }

    public static boolean isAuthenticationError(int status) {
        // Only HTTP 401 counts; 403 does not.
        return status == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public static boolean isBackendErrorOfType(JSONArray errors, short backendErrorType) {
        JSONObject errorJson = null;
        boolean result = false;
        try {
            // An empty array makes getJSONObject throw, so the result stays false. The int code is
            // compared with the short after it is widened to int.
            errorJson = errors.getJSONObject(0);
            if (errorJson.getInt(NetworkConstants.BACKEND_ERROR_CODE) ==
                    backendErrorType) {
                result = true;
            }
        } catch (JSONException e) {

        }

        return result;
    }

    public static boolean isFriendRequestAlreadySentError(JSONArray errors) {
        JSONObject errorJson = null;
        boolean result = false;
        String errorMessage = null;
        try {
            errorJson = errors.getJSONObject(0);
            errorMessage = errorJson.getString(NetworkConstants.BACKEND_ERROR_MSG);
            // Pattern.matches must match the whole message. "Friend request with id 42 has already
            // been sent" gives true, but the same text with a trailing period gives false.
            result = Pattern.matches("Friend request with id \\d+ has already been sent", errorMessage);
        } catch (JSONException e) {
        }
        return result;
    }

    public static void showNetworkOrServiceError(int status) {
        // means there are no network access.
        if (status == 0) {
            SobrrMessageBanner.showMessageBanner("response code = 0");
        } else {
            Log.e("response code = ", "" + status);
        }

    }

    public static void showNetworkOrBackendError(int status, JSONArray errors, JSONObject response) {
        JSONObject errorJson = null;
		String errorMessage = null;

        // A null response alone selects the network banner, whatever the status and errors hold.
        if (response == null) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Network_Error);
        } else {
            try {
                errorJson = errors.getJSONObject(0);
                errorMessage = errorJson.getString(NetworkConstants.BACKEND_ERROR_MSG);

                if (errorMessage != null) {
                    SobrrMessageBanner.showErrorBanner(errorMessage);
                } else {
                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.Service_Unavaliable_Error);
                }
            } catch (Exception e) {
              // Catching Exception also covers a null or empty errors array. Both inputs are
              // logged, and then the relaunch banner is shown.
              Log.e("backend errors = ", errors == null ? "errors is null" : errors.toString());
              Log.e("backend response = ", response == null ? "response is null" : response.toString());
              SobrrMessageBanner.showErrorBanner(SobrrConstants
                  .getSobrrString(R.string.try_to_relaunch));
            }
        }
    }
    
    // 2: resource expired, 0: resource does not exist
    public static boolean isResourceExpiredOrNotExistsError(short errorCode) {
        // Callers pass the code from getErrorCode, so -1 to -4 are never matched here.
        return errorCode == 2 ||
                errorCode == 0;
    }
    
    public static boolean isResourceAlreadyExistsError(short errorCode) {
        // Only backend code 1 counts as already existing.
        return errorCode == 1 ? true : false;
    }
    
    public static void showInvalidFeedErrorBanner(short errorCode) {
        showInvalidFeedErrorBanner(errorCode, null);
    }
    
    public static void showInvalidFeedErrorBanner(short errorCode, Object delegate) {
      // Codes other than 2 and 0 show no banner.
      if (errorCode == 2) {
          SobrrMessageBanner.showErrorBanner(SobrrErrorType.Vibing_Expired_Error);
      } else if (errorCode == 0) {
          SobrrMessageBanner.showErrorBanner(SobrrErrorType.Vibing_Not_Exist_Error);
      }
    }

}
