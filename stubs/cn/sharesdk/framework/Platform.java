// Stand-in for a ShareSDK social platform (cn.sharesdk.framework.Platform).
// No social network is reached. A platform authorises only the user a test or a try gives it with
// setAuthorizedUser; showUser then answers that user's profile on the main looper, otherwise an error.
// What is shared to a platform is kept on it (getSharedParams).
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;

    /** Authorised users by platform name. */
    private static final Map<String, PlatformDb> authorizedUsers = new HashMap<String, PlatformDb>();

    private final String name;
    private final List<ShareParams> sharedParams = new ArrayList<ShareParams>();
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    protected Platform(String name) {
        this.name = name;
    }

    /**
     * Authorises a user on the platform of that name, as its sign-in page would. gender is "m",
     * "f" or null.
     */
    public static void setAuthorizedUser(String platformName, String userId, String userName, String iconUrl,
            String gender) {
        synchronized (authorizedUsers) {
            authorizedUsers.put(platformName, new PlatformDb(userId, userName, iconUrl, gender));
        }
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disabled) {
        ssoDisabled = disabled;
    }

    public PlatformDb getDb() {
        PlatformDb db;
        synchronized (authorizedUsers) {
            db = authorizedUsers.get(name);
        }
        return db != null ? db : new PlatformDb(null, null, null, null);
    }

    public void removeAccount() {
        synchronized (authorizedUsers) {
            authorizedUsers.remove(name);
        }
    }

    /**
     * Fetches the authorised user's profile (account null means that user). The listener hears
     * onComplete with the profile map, or onError when no user is authorised.
     */
    public void showUser(String account) {
        final PlatformActionListener target = listener;
        final PlatformDb db;
        synchronized (authorizedUsers) {
            db = authorizedUsers.get(name);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (db == null) {
                    target.onError(Platform.this, ACTION_USER_INFOR, new Throwable("not authorised"));
                    return;
                }
                HashMap<String, Object> res = new HashMap<String, Object>();
                res.put("id", db.getUserId());
                res.put("name", db.getUserName());
                res.put("icon", db.getUserIcon());
                res.put("gender", db.getUserGender());
                target.onComplete(Platform.this, ACTION_USER_INFOR, res);
            }
        });
    }

    /** Keeps what is shared; nothing leaves the device. */
    public void share(ShareParams params) {
        synchronized (sharedParams) {
            sharedParams.add(params);
        }
    }

    /** What has been shared to this platform, oldest first. */
    public List<ShareParams> getSharedParams() {
        synchronized (sharedParams) {
            return new ArrayList<ShareParams>(sharedParams);
        }
    }

    public static class ShareParams {
        private String title;
        private String titleUrl;
        private String text;
        private String imageUrl;
        private String url;
        private String comment;
        private String site;
        private String siteUrl;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getSite() {
            return site;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public String getSiteUrl() {
            return siteUrl;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }
    }
}
