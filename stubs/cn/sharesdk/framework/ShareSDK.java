// Stand-in for the ShareSDK social sign-in and share entry point (cn.sharesdk.framework.ShareSDK).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareSDK {

    private static Map<String, Platform> platforms;

    private ShareSDK() {
    }

    public static synchronized void initSDK(Context context) {
        getPlatforms();
    }

    /** The platform of that name, or null for a name no platform has. */
    public static synchronized Platform getPlatform(String name) {
        return getPlatforms().get(name);
    }

    /** Every platform, in the order a share list shows them. */
    public static synchronized Platform[] getPlatformList() {
        return getPlatforms().values().toArray(new Platform[0]);
    }

    private static Map<String, Platform> getPlatforms() {
        if (platforms == null) {
            platforms = new LinkedHashMap<String, Platform>();
            Platform[] all = new Platform[] { new SinaWeibo(), new Wechat(), new Facebook(), new Twitter() };
            for (Platform platform : all) {
                platforms.put(platform.getName(), platform);
            }
        }
        return platforms;
    }
}
