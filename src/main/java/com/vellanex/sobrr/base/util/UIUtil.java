/*
 * Puts images into ImageViews, first trying an already decoded bitmap from the app's LRU cache and
 * otherwise loading the URL through the shared Picasso instance with a placeholder. Member avatars
 * choose between a fixed drawable, a gender placeholder, or a small-size URL. It also converts
 * full-width characters in a string to half-width.
 */
package com.vellanex.sobrr.base.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;

/**
 * UI operation utility functions.
 */
public class UIUtil {
    /**
     * 功能:全角转半角;
     * 注意：空格全角是： "　"  而半角是 ： " " 这个要单独处理  
     * @param input
     * @return String
     */
    public static String ToDBC(String input) {
        // input must not be null, since toCharArray is called on it directly.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            // Only values strictly between 65280 and 65375 are shifted down by 65248, so 65281
            // becomes 33; the two bounds themselves stay unchanged.
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);

        }
        return new String(c);
    }

    public static void setImageViewSrc(final ImageView imageView, final String url, final int placeholderResId) {
        // A cache hit is shown at once without Picasso; on a miss Picasso loads the URL and shows
        // placeholderResId until the image arrives.
        Bitmap cacheBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(url);
        if (cacheBitmap == null) {
            SobrrActionUtil.getPicassoInstance()
                    .load(url)
                    .placeholder(placeholderResId)
                    .into(imageView);
        } else {
            imageView.setImageBitmap(cacheBitmap);
        }
    }

    public static void setMemberAvatarImageView(final ImageView avatarView, DBFreeMember member) {
        if (member == null) {
            // A null member gets the fixed male profile drawable, while a member without an avatar
            // URL gets a placeholder picked by gender.
            avatarView.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.profile_male));
        } else if (TextUtils.isEmpty(member.getAvatar_url())) {
            avatarView.setImageResource(SobrrConstants.getAvatarPlaceholder(member.getGender()));
        } else {
            String avatarUrl = UrlUtil.transformToSmallPicUrl(member.getAvatar_url());;
            setImageViewSrc(avatarView, avatarUrl, SobrrConstants.getAvatarPlaceholder(member.getGender()));
        }
    }

    /**
     * Same cache-then-Picasso logic as setImageViewSrc.
     */
    public static void setVibingCardFeedImage(final ImageView imageView, final String url, final int placeholderResId) {
        Bitmap cacheBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(url);
        if (cacheBitmap == null) {
            SobrrActionUtil.getPicassoInstance()
                    .load(url)
                    .placeholder(placeholderResId)
                    .into(imageView);
        } else {
            imageView.setImageBitmap(cacheBitmap);
        }
    }
}
