// Stand-in for OnekeyShare's hook that lets the app change what goes to one platform
// (cn.sharesdk.onekeyshare.ShareContentCustomizeCallback).
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
