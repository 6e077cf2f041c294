/*
 * Posts a Vibing, either an image bitmap or a video file, by first uploading it through one
 * UploadFileController. The upload listener's callback then either publishes it as a feed post or
 * sends it as a chat to the chosen friends. The Vibing in progress is kept in currentVibing, which
 * every upload and network callback reads, so a new postVibe call replaces the one the pending
 * callbacks will see. A failed upload becomes a failed chat handed to ChatController, or, for a
 * wall post, is kept for a later postFailedVibe retry. Outcomes reach an optional
 * VibePostListener.
 */
package com.vellanex.sobrr.base.controller;

import android.graphics.Bitmap;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.callback.UploadFileListener;
import com.vellanex.sobrr.base.component.SendChat;
import com.vellanex.sobrr.base.component.Vibing;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.UploadType;
import com.vellanex.sobrr.base.event.PostVibingEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VibeController {
    private static final String LOG_TAG = "VibingController";

    /**
     * Created lazily by getInstance; the constructor is public, so other instances can also exist.
     */
    private static VibeController instance;
    /**
     * Set only on the image path of postVibe and cleared after sharing or after a failed wall-post
     * upload.
     */
    private Bitmap toBePostedBitmap;
    private Vibing currentVibing;
    /**
     * Holds only wall posts whose upload failed; failed chat shares go to ChatController instead.
     */
    private Vibing failedVibing;

    private int smallBitmapWoH = 960;

    private VibePostListener vibePostListener;

    /**
     * A single uploader is reused for every post; postVibe switches its type between Video and
     * Vibe each time.
     */
    private UploadFileController uploadFileController = new UploadFileController(UploadType.Vibe);

    /**
     * Bridges the upload outcome: success hands the remote file URL to shareVibe, failure goes to
     * saveFailedVibing.
     */
    private UploadFileListener shareVibeListener = new UploadFileListener() {
        @Override
        public void onSuccess(String fileUrl) {
            shareVibe(fileUrl);
        }

        @Override
        public void onFailed() {
            saveFailedVibing();
        }
    };
    /**
     * Remote ids of the chat recipients, rebuilt by addToRecentContact and read by postImageChat.
     */
    private ArrayList<Long> shareFriendIdList;

    public VibeController() {
        uploadFileController.setUploadFileListener(shareVibeListener);
    }

    public static VibeController getInstance() {
        if (instance == null) {
            instance = new VibeController();
        }
        return instance;
    }

    public void setVibePostListener(VibePostListener vibePostListener) {
        this.vibePostListener = vibePostListener;
    }

    /**
     * A type of exactly "video" uploads the file at fileName. Any other type, including null,
     * uploads the bitmap. A null bitmap sends nothing and never calls the listener.
     */
    public void postVibe(Vibing vibing) {
        currentVibing = vibing;
        if (vibing.type != null && vibing.type.equals("video")) {
            uploadFileController.setUploadType(UploadType.Video);
            uploadFileController.uploadFile(new File(vibing.fileName));
        } else {
            toBePostedBitmap = vibing.bitmap;
            if (toBePostedBitmap != null) {
                addToRecentContact();
                // The type a video post set is undone, or the image goes up as a video.
                uploadFileController.setUploadType(UploadType.Vibe);
                uploadFileController.uploadImage(toBePostedBitmap);
            }
        }
    }

    public Vibing getFailedVibing() {
        return failedVibing;
    }

    /**
     * failedVibing stays set after the retry starts; it is cleared only by clearFailedVibe or
     * replaced by a later failure.
     */
    public void postFailedVibe() {
        if (failedVibing != null) {
            postVibe(failedVibing);
        }
    }

    public void clearFailedVibe() {
        failedVibing = null;
    }

    /**
     * A wall post wins over a friend list. If postVibe is false and the list is empty, nothing is
     * sent and the listener is not called.
     */
    private void shareVibe(String fileUrl) {
        if (currentVibing.postVibe) { //post to vibe wall
            postFeed(fileUrl, currentVibing.type, currentVibing.video_camera);
        } else if (!currentVibing.shareFriendList.isEmpty()) { //send chat
            if (currentVibing.type != null && currentVibing.type.equals("video")) {
                postVideoChat(fileUrl);
            } else {
                postImageChat(fileUrl);
            }
        }
        toBePostedBitmap = null;
    }

    /**
     * Runs only for chat shares. The list is cleared first, so recipients from an earlier post are
     * not carried over.
     */
    private void addToRecentContact() {
        if (!currentVibing.postVibe && !currentVibing.shareFriendList.isEmpty()) {
            if (shareFriendIdList == null) {
                shareFriendIdList = new ArrayList<>();
            }
            shareFriendIdList.clear();
            for (DBFreeMember friend : currentVibing.shareFriendList) {
                shareFriendIdList.add(friend.getRemote_id());
            }
        }
    }

    /**
     * For a video, the feed image is the file URL plus a frame URL whose rotation is 0 when
     * video_camera is null, 270 for "front" and 90 otherwise, and the file URL is also passed as
     * the video URL. For an image, the URL is used as is and the video URL is null.
     */
    private void postFeed(String photoUrl, String type, String video_camera) {
        NetworkUtil.postFeed(currentVibing.feedText, type != null && type.equals("video") ? photoUrl + UrlUtil.getQiniuVideoFrameUrl(currentVibing.fileName, video_camera == null ? 0 : (video_camera.equals("front") ? 270 : 90)) : photoUrl,
                currentVibing.shareToSocialMedia, type, type != null && type.equals("video") ? photoUrl : null,
                currentVibing.taggedMembers.toArray(new Long[currentVibing.taggedMembers.size()]),
                new SobrrResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONArray errorResponse, JSONObject response) {
                        if (SobrrErrorUtil.isErrorFree(statusCode, errorResponse, response)) {

                            // If the feed URL key is missing, the exception is printed and the
                            // success steps below still run.
                            if (currentVibing.shareToSocialMedia) {
                                try {
                                    String feedUrl = response.getString(NetworkConstants.BACKEND_FEED_URL);
                                    if (vibePostListener != null) {
                                        vibePostListener.postToSocialMedia(photoUrl, feedUrl);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            EventBus.getDefault().post(new PostVibingEvent(true));
                            NetworkConstants.playUploadSuccessSound();
                            SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.vibing_posted_success));

                            postListenerOnResult(true);
                        } else {
                            // On a failed feed call the listener is not told and failedVibing is
                            // not set, so postFailedVibe cannot retry it.
                            SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorResponse, response);
                        }
                    }
                }
        );
    }

    /**
     * Chat type 2 goes to the id list built by addToRecentContact during postVibe.
     */
    private void postImageChat(String imageUrl) {
        NetworkUtil.sendChat(imageUrl, currentVibing.feedText, (short) 2, shareFriendIdList,
                new SobrrResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONArray errorResponse, JSONObject response) {
                        if (SobrrErrorUtil.isErrorFree(statusCode, errorResponse, response)) {
                            NetworkConstants.playUploadSuccessSound();
                            SobrrMessageBanner.showMessageBanner(SobrrActionUtil.getSobrrAppInstance().getResources().getString(R.string.chat_sent_success));
                            postListenerOnResult(true);
                        } else {
                            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
                        }
                    }
                }
        );
    }

    /**
     * Unlike the image chat, recipients are added as DBFreeMember objects on a SendChat of type 3
     * rather than as an id list.
     */
    private void postVideoChat(String fileUrl) {
        SendChat sendChat = new SendChat();
        sendChat.setType((short) 3);
        sendChat.setText(currentVibing.feedText);
        sendChat.setUrl(fileUrl);
        for (DBFreeMember recipient : currentVibing.shareFriendList) {
            sendChat.addReceiver(recipient);
        }
        NetworkUtil.sendChat(sendChat,
                new SobrrResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONArray errorResponse, JSONObject response) {
                        if (SobrrErrorUtil.isErrorFree(statusCode, errorResponse, response)) {
                            NetworkConstants.playUploadSuccessSound();
                            SobrrMessageBanner.showMessageBanner(SobrrActionUtil.getSobrrAppInstance().getResources().getString(R.string.chat_sent_success));
                            postListenerOnResult(true);
                        } else {
                            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
                        }
                    }
                }
        );
    }

    /**
     * A failed chat share is queued as a failed SendChat, type 3 for video and 2 otherwise, and
     * the listener is not called. A failed wall post is kept in failedVibing and reported to the
     * listener as false.
     */
    private void saveFailedVibing() {
        if (!currentVibing.postVibe) {
            SendChat chat = new SendChat();
            if ("video".equals(currentVibing.type)) {
                chat.setType((short) 3);
            } else {
                chat.setType((short) 2);
            }
            chat.setText(currentVibing.feedText);
            chat.setImage(currentVibing.bitmap);
            for (DBFreeMember recipient : currentVibing.shareFriendList) {
                chat.addReceiver(recipient);
            }
            chat.setFailed(true);
            ChatController.getInstance().addFailChat(chat);

            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
        } else {
            failedVibing = currentVibing;
            toBePostedBitmap = null;
            postListenerOnResult(false);
        }
    }

    private void postListenerOnResult(boolean isSuccess) {
        if (vibePostListener != null) {
            vibePostListener.onResult(isSuccess);
        }
    }

    /**
     * onResult fires with true after a successful feed or chat call, and with false only after a
     * wall-post upload fails.
     */
    public interface VibePostListener {
        public void onResult(boolean success);

        public void postToSocialMedia(String photoUrl, String feedUrl);
    }

}
