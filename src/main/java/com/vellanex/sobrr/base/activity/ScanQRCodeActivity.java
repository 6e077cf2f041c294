/*
 * Handles the text decoded from a scanned QR code in one of three ways. Links to the app's domain
 * carry a Base64 member id: a member already related as a friend opens a profile card at once,
 * while any other member is first fetched from the backend. Other http or https text opens in a
 * viewer, and any remaining text is shown in a banner. In every case the member reaches
 * ProfileCardActivity as a sticky ProfileCardEvent. The camera runs from onStart to onStop, and
 * the screen closes without an exit animation.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.qrcode.QRCodeView;
import com.vellanex.sobrr.base.qrcode.ZXingView;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

  /**
   * ZXingView calls handleResult with each decoded string once initContentView has registered this
   * activity.
   */
  public class ScanQRCodeActivity extends SobrrBasicActivity implements QRCodeView.ResultHandler {
  
  private ZXingView mQRCodeView;
  private ProgressBar progressBar;
 
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarTitle(SobrrConstants.getSobrrString(R.string.scan_qrcode_title));
    initContentView(); 
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // Started here and stopped in onStop, so the camera runs only while the screen is visible.
    mQRCodeView.startSpot();
  }
  
  @Override
  protected void onStop() {
    mQRCodeView.stopCamera();
    super.onStop();
  }
  
  @Override
  public void finish() {
    super.finish();
    // Passing 0, 0 after finishing removes the exit animation.
    overridePendingTransition(0, 0);
  }
  
  private void initContentView() {
    setContentView(R.layout.scan_qrcode_layout);
    mQRCodeView = (ZXingView) findViewById(R.id.zxingview);
    mQRCodeView.setResultHandler(this);
    progressBar = (ProgressBar)this.findViewById(R.id.send_friend_request_progress);
  }
  

  private void sendScanQRCodeTrack(final Long memberId) {
    // Passes a plain SobrrResponseHandler, so no code on this screen acts on the reply.
    NetworkUtil.sendScanQRCodeTrack(memberId, new SobrrResponseHandler());
  }
  
  @Override
  public void handleResult(String result)
  {
    // The domain check matches anywhere in the text and runs before the generic URL check, so such
    // links never open in a browser.
    if (result.contains("app.example")) {
      // the member id is Base64-encoded after the '?' of the scanned link
      String base64Id = result.substring(result.indexOf('?') + 1, result.length());
      Long remoteId;
      try {
        // A bad Base64 string makes decode throw IllegalArgumentException, and non-numeric text
        // makes parseLong throw NumberFormatException, a subclass of it; one catch covers both.
        // Without a '?', indexOf gives -1, so the whole text is decoded.
        remoteId = Long.parseLong(new String(Base64.decode(base64Id, Base64.DEFAULT)));
      } catch (IllegalArgumentException e) {
        // An unreadable payload is ignored like a non-positive id, so scanning continues.
        return;
      }
    
      // A zero or negative id does nothing, and the camera keeps scanning.
      if (remoteId > 0) {
        mQRCodeView.stopCamera();
        if (MemberController.getInstance().isFriendRelatedMember(remoteId)) {
          Intent i = new Intent(this, ProfileCardActivity.class);
          startActivity(i);
          // The card screen is started before the event is posted; because the event is sticky,
          // EventBus keeps it and delivers it when that screen registers.
          EventBus.getDefault().postSticky(new ProfileCardEvent((MemberController.getInstance().getFriendRelatedMemberByRemoteId(remoteId))));
          finish();
        } else {
          // The camera is already stopped; the progress bar shows while the backend lookup runs.
          progressBar.setVisibility(View.VISIBLE);
          NetworkUtil.getMember(remoteId.toString(), new SobrrResponseHandler() {
            @Override
            public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) {
              if (SobrrErrorUtil.isErrorFree(statusCode, errorArray, errorObject)) {
                JSONObject memberJsonObject;
                try {
                  // Takes the first search result; a missing array or an empty one throws
                  // JSONException, which is only printed, so the screen stays open with the camera
                  // stopped.
                  memberJsonObject = errorObject.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS).getJSONObject(0);
                
                  if (memberJsonObject != null && memberJsonObject.length() > 0) {
                    DBFreeMember member = MemberController.getInstance().createMember(memberJsonObject);
                    Intent i = new Intent(ScanQRCodeActivity.this, ProfileCardActivity.class);
                    startActivity(i);
                    EventBus.getDefault().postSticky(new ProfileCardEvent(member));
                    finish();
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              // Hidden after every error-free reply, whether or not a card was opened.
              progressBar.setVisibility(View.GONE);
              } else {
                progressBar.setVisibility(View.GONE);
                SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorArray, errorObject);
              }
            }
  
            @Override
            public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String errorResponse) {
              // Each later check overrides the one before it, so a non-empty errorResponse wins,
              // then errorObject, then errorArray, with the network-error string used only when
              // all three are absent.
              String errorMessage = SobrrConstants.getSobrrString(R.string.Network_Error);
              if(errorArray != null) {
                errorMessage = errorArray.toString();
              }
              if(errorObject != null) {
                errorMessage = errorObject.toString();
              }
              if(errorResponse != null && !errorResponse.equals("")) {
                errorMessage = errorResponse;
              } 
              SobrrMessageBanner.showErrorBanner(errorMessage);
              progressBar.setVisibility(View.GONE);
            }
          });
        }
      }
    } else if (result.toLowerCase().startsWith("http://") || result.toLowerCase().startsWith("https://")) {
      Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(result));
      startActivity(intent);
      finish();
    } else {
      // Any other text is shown as a message and the screen closes.
      SobrrMessageBanner.showMessageBanner(result);
      finish();
    }
  }

  @Override
  public void handleCameraError() {
    
  }
}
