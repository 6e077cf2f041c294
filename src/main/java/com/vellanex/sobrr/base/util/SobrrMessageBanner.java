/*
 * Shows short text toasts placed near the top of the screen. Every showErrorBanner overload ends
 * in showErrorBanner(String). The enum-based overloads first resolve their text through
 * getErrorContent, which maps a SobrrErrorType to a string resource and yields an empty string for
 * any type it has no case for. Toasts are built from the application instance taken from
 * SobrrActionUtil. setContext fills the static inflater and typeface fields, and
 * getMessageTextview relies on that inflater, so setContext must run before it.
 */
package com.vellanex.sobrr.base.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;

/**
 * Toast message to show some success or error messsage to user.
 * 
 */
public class SobrrMessageBanner {
    /**
     * Static and shared by all callers. It is null until setContext has run.
     */
    static LayoutInflater inflater;
    /**
     * Built once by getMessageTextview and then reused for every later call, so all callers share
     * the same view.
     */
    static TextView messageTextview;
    /**
     * Loaded from the app's assets by setContext; stays null until then.
     */
    static Typeface lightTyprFace;

    public static void showErrorBanner(SobrrErrorType errorType, DBFreeMember member) {
        String errorContent = "";
        // Only No_Last_Vibing_Error has a case here. Any other type leaves errorContent empty, and
        // a toast with no text is shown.
        switch (errorType) {
        case No_Last_Vibing_Error:
            // The resource text is used as the format pattern, and the member's showing name fills
            // its first argument. member must be non-null for this type, or getShowingName throws.
            errorContent = String.format(getErrorContent(errorType), member.getShowingName());
            break;
        }
        showErrorBanner(errorContent);
    }

    public static void showErrorBanner(SobrrErrorType errorType) {
        // A type without a case in getErrorContent produces an empty toast instead of failing.
        showErrorBanner(getErrorContent(errorType));
    }

    public static void showErrorBanner(SobrrErrorType errorType, String appendedString) {
        // String concatenation adds the text "null" when appendedString is null. An unmapped type
        // leaves only the appended text.
        showErrorBanner(getErrorContent(errorType) + appendedString);
    }

    public static void showErrorBanner(String errorMessage) {
        // Toast.makeText needs a thread with a Looper, so call this from the main thread. The
        // toast sits at the top edge, with an x offset of 0 and a y offset of 20 pixels.
        Toast messageToast = Toast.makeText(SobrrActionUtil.getSobrrAppInstance(), errorMessage, Toast.LENGTH_SHORT);
        messageToast.setGravity(Gravity.TOP, 0, 20);
        messageToast.show();
    }

    public static void showMessageBanner(String message) {
        // Builds the same toast as showErrorBanner(String). It is the entry point for messages
        // that are not errors.
        Toast messageToast = Toast.makeText(SobrrActionUtil.getSobrrAppInstance(), message, Toast.LENGTH_SHORT);
        messageToast.setGravity(Gravity.TOP, 0, 20);
        messageToast.show();
    }

    public static void setContext(Context context) {
        // Each call rebuilds the inflater and reloads the font. Typeface.createFromAsset throws a
        // RuntimeException if the asset at that path cannot be loaded.
        inflater = LayoutInflater.from(SobrrActionUtil.getSobrrAppInstance());
        lightTyprFace = Typeface.createFromAsset(SobrrActionUtil.getSobrrAppInstance()
                .getAssets(), "fonts/Light.ttf");
    }

    private static TextView getMessageTextview() {
        // The view is inflated lazily, once. inflater must already be set by setContext, or this
        // throws NullPointerException. Because the parent is null, the layout's own root layout
        // parameters are not applied.
        if (messageTextview == null) {
            messageTextview = (TextView) inflater.inflate(R.layout.message_toast_view, null);
        }
        return messageTextview;
    }

    private static String getErrorContent(SobrrErrorType errorType) {
        // This is the result for any enum constant that has no case below.
        String errorContent = "";

        // Switching on a null errorType throws NullPointerException. Each case looks up exactly
        // one resource through SobrrConstants.getSobrrString and then breaks, so no case falls
        // through.
        switch (errorType) {
        case No_Last_Vibing_Error:
            // This text is the format pattern that the member overload of showErrorBanner fills
            // with a showing name.
            errorContent = SobrrConstants.getSobrrString(R.string.No_Last_Vibing_Error);
            break;
        // Adding a new SobrrErrorType needs a matching case here as well. Without one, every
        // banner for that type is an empty toast.
        case Create_Count_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Create_Count_Error);
            break;
        case Our_Fault_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.our_fault_error);
            break;
        case Phone_Digits_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.phone_digits_error);
            break;
        case Password_Length_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.password_length_error);
            break;
        case Wrong_Password_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.wrong_password_error);
            break;
        case Reset_Passsword_US_Number_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.reset_passsword_us_number_error);
            break;
        case Code_Length_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Code_Length_Error);
            break;
        case Wrong_Code_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Wrong_Code_Error);
            break;
        case No_This_Member_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.No_This_Member_Error);
            break;
        case Username_Digits_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Username_Digits_Error);
            break;
        case Username_Illegal_Character_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Username_Illegal_Character_Error);
            break;
        case Username_Length_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Username_Length_Error);
            break;
        case Username_Contains_Sobrr_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Username_Contains_Sobrr_Error);
            break;
        case Network_Error:
            // SobrrErrorUtil.showNetworkOrBackendError shows this when the response is null.
            errorContent = SobrrConstants.getSobrrString(R.string.Network_Error);
            break;
        case Vibing_Expired_Error:
            // SobrrErrorUtil.showInvalidFeedErrorBanner shows this for backend code 2.
            errorContent = SobrrConstants.getSobrrString(R.string.Vibing_Expired_Error);
            break;
        case Vibing_Not_Exist_Error:
            // SobrrErrorUtil.showInvalidFeedErrorBanner shows this for backend code 0.
            errorContent = SobrrConstants.getSobrrString(R.string.Vibing_Not_Exist_Error);
            break;
        case Not_Signin_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Not_Signin_Error);
            break;
        case Cheer_My_Vibing_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Cheer_My_Vibing_Error);
            break;
        case Max_Comment_Length_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Max_Comment_Length_Error);
            break;
        case Max_Text_Length_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Max_Text_Length_Error);
            break;
        case NO_Vibing_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.NO_Vibing_Error);
            break;
        case Location_Service_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Location_Service_Error);
            break;
        case Play_Sound_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Play_Sound_Error);
            break;
        case About_Page_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.About_Page_Error);
            break;
        case No_Avatar_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.No_Avatar_Error);
            break;
        case Service_Unavaliable_Error:
            // SobrrErrorUtil.showNetworkOrBackendError shows this when the first error's message
            // is null.
            errorContent = SobrrConstants.getSobrrString(R.string.Service_Unavaliable_Error);
            break;
        case Friendship_Already_Exists_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Friendship_Already_Exists_Error);
            break;
        case Friend_Request_Already_Sent_Error:
            // This text is chosen only by callers that pass this type.
            // SobrrErrorUtil.isFriendRequestAlreadySentError only detects the matching backend
            // message and shows nothing itself.
            errorContent = SobrrConstants.getSobrrString(R.string.Friend_Request_Already_Sent_Error);
            break;
        case Search_Invalid_Character_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Search_Invalid_Character_Error);
            break;
        case Friendship_Already_Accepted_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Friendship_Already_Accepted_Error);
            break;
        case Send_Chat_Fail_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Send_Chat_Fail_Error);
            break;
        case Post_Vibing_Fail_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Post_Vibing_Fail_Error);
            break;
        case Post_Comment_Fail_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Post_Comment_Fail_Error);
            break;
        case AWS_Image_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.AWS_Image_Error);
            break;
        case Tag_Phone_Contacts_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Tag_Phone_Contacts_Error);
            break;
        case Invalid_Chat_Type_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Invalid_Chat_Type_Error);
            break;
        case Same_Username_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Same_Username_Error);
            break;
        case Send_SMS_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Send_SMS_Error);
            break;
        case Microphone_Permission_Denied_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Microphone_Permission_Denied_Error);
            break;
        case Friend_Request_Expired_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Friend_Request_Expired_Error);
            break;
        case No_Contacts_Selected_For_Invite_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.No_Contacts_Selected_For_Invite_Error);
            break;
        case Facebook_Auth_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Facebook_Auth_Error);
            break;
        case Facebook_Unavailable_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Facebook_Unavailable_Error);
            break;
        case Contacts_Permission_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Contacts_Permission_Error);
            break;
        case Comment_Not_Exists_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Comment_Not_Exists_Error);
            break;
        case Authentication_Error:
            // This is not chosen automatically from the status.
            // SobrrErrorUtil.isAuthenticationError only reports a 401.
            errorContent = SobrrConstants.getSobrrString(R.string.Authentication_Error);
            break;
        case No_More_Vibing_With_This_Hashtag_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.No_More_Vibing_With_This_Hashtag_Error);
            break;
        case No_Friends_Name_With_This_Query_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.No_Friends_Name_With_This_Query_Error);
            break;
        case Qiniu_Get_Token_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Qiniu_Get_Token_Error);
            break;
        case Get_Myvibing_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Get_Myvibing_Error);
            break;
        case Send_Empty_Chat_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Send_Empty_Chat_Error);
            break;
        case Read_New_Chat_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Read_New_Chat_Error);
            break;
        case Update_Notification_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Update_Notification_Error);
            break;
        case Read_Image_File_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Read_Image_File_Error);
            break;
        case Get_Member_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Get_Member_Error);
            break;
        case Share_Friend_List_Empty_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Share_Friend_List_Empty_Error);
            break;
        case No_More_Cameras_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.No_More_Cameras_Error);
            break;
        case Not_Support_Camera_Flash_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.Not_Support_Camera_Flash_Error);
            break;
        case No_share_App_Found_Error:
            errorContent = SobrrConstants.getSobrrString(R.string.No_share_App_Found_Error);
            break;
        case Same_Phone_Number_Error:
			errorContent = SobrrConstants.getSobrrString(R.string.Same_Phone_Number_Error);
			break;
        case Verify_Code_Error:
           // This is the last case. Any constant added to the enum after it falls to the empty
           // default unless a case is added above.
           errorContent = SobrrConstants.getSobrrString(R.string.Verify_Code_Error);
           break;
        }

        // For types with no case, this is the empty string set at the start, so callers get blank
        // text rather than an exception.
        return errorContent;
    }
}
