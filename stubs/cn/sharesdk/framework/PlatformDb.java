// Stand-in for ShareSDK's store of a platform's signed-in user (cn.sharesdk.framework.PlatformDb).
// Every getter answers null while no user is authorised on the platform.
package cn.sharesdk.framework;

public class PlatformDb {

    private final String userId;
    private final String userName;
    private final String userIcon;
    private final String userGender;

    PlatformDb(String userId, String userName, String userIcon, String userGender) {
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
        this.userGender = userGender;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    /** "m", "f" or null, as the app sends it on. */
    public String getUserGender() {
        return userGender;
    }
}
