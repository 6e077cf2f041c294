/*
 * Holds one member's profile as a plain serializable object that is not backed by a database row,
 * with getters that substitute defaults for missing values. Identity rests only on remote_id:
 * equals and hashCode compare and hash that field alone, so two instances with different usernames
 * but the same remote_id are equal and collide as set entries or map keys. Display helpers combine
 * fields, such as preferring the alias over the username and adding a quality suffix to background
 * URLs outside two storage prefixes. destroy evicts the avatar URL from a shared LRU cache.
 */
package com.vellanex.sobrr.base.component.db_free;

import android.text.TextUtils;

import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.UrlUtil;

import java.io.Serializable;

public class DBFreeMember implements Serializable {

    /**
     * Kept fixed so that serialized instances can still be read back after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    private String username;
    private String social_media_id;
    private String avatar_url;
    private String background_url;
    private String token;
    private Double latitude;
    private Double longitude;
    private Short gender;
    private FriendshipType friendship;
    private Long state_changed_at;
    private Long remote_id;
    private Long friendship_id;
    private String phone_number;
    private Boolean continue_enabled;
    private Boolean text_offline;
    private Boolean is_official;
    private Long cheersCount;
    private String locationShare;
    private String alias;
    private Boolean is_celebrity;
    private Boolean is_admin;


    public DBFreeMember() {

    }

    /**
     * Sets only remote_id, which is all that equals and hashCode look at, so an instance built
     * this way can serve as a lookup key for a member.
     */
    public DBFreeMember(Long remote_id) {
        this.remote_id = remote_id;

    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSocial_media_id() {
        return social_media_id;
    }

    public void setSocial_media_id(String social_media_id) {
        this.social_media_id = social_media_id;
    }

    /**
     * Returns an empty string rather than null when no number is set, so callers can call string
     * methods on the result without a null check.
     */
    public String getPhone_number() {
        return phone_number == null ? "" : phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getBackground_url_qiniu() {

        if ((background_url != null) &&
                !(background_url.startsWith("https://s3-us")) &&
                !(background_url.startsWith("http://s3-us"))) {

            return background_url + UrlUtil.getQiniuHighQualityUrl();
        }
        else {
            return background_url;
        }
    }

    public String getBackground_url() {
        return background_url;
    }

    public void setBackground_url(String background_url) {
        this.background_url = background_url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * A null gender reads as 0, so an unset member behaves as gender 0 both here and in
     * switchGender.
     */
    public Short getGender() {
        return this.gender == null ? (short) 0 : gender;
    }

    public void setGender(Short gender) {
        this.gender = gender;
    }

    /**
     * Toggles between 0 and 1: a null or 0 gender becomes 1, and any other value, not only 1,
     * becomes 0.
     */
    public void switchGender() {
        if (this.getGender() == (short) 0) {
            this.gender = 1;
        }
        else {
            this.gender = 0;
        }
    }

    public FriendshipType getFriendship() {
        return friendship;
    }

    public void setFriendship(FriendshipType friendship) {
        this.friendship = friendship;
    }

    public Long getRemote_id() {
        return remote_id;
    }

    public void setRemote_id(Long remote_id) {
        this.remote_id = remote_id;
    }

    public Long getFriendship_id() {
        return friendship_id;
    }

    public void setFriendship_id(Long friendship_id) {
        this.friendship_id = friendship_id;
    }

    public Long getState_changed_at() {
        return state_changed_at;
    }

    public void setState_changed_at(Long state_changed_at) {
        this.state_changed_at = state_changed_at;
    }

    public Boolean getContinue_enabled() {
        return continue_enabled;
    }

    public void setContinue_enabled(Boolean continue_enabled) {
        this.continue_enabled = continue_enabled;
    }

    public Boolean getText_offline() {
        return text_offline;
    }

    public void setText_offline(Boolean text_offline) {
        this.text_offline = text_offline;
    }

    public Boolean getIs_official() {
        return is_official;
    }

    public void setIs_official(Boolean is_official) {
        this.is_official = is_official;
    }

    public Long getCheersCount() {
        // A null count reads as 0.
        return cheersCount == null ? 0 : cheersCount;
    }

    public void setCheersCount(Long cheersCount) {
        this.cheersCount = cheersCount;
    }

    public void setLocationShare(String locationShare) {
        this.locationShare = locationShare;
    }

    public String getLocationShare() {
        return this.locationShare;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return this.alias;
    }

    public Boolean getIs_celebrity() {
        return this.is_celebrity;
    }

    public void setIs_celebrity(Boolean is_celebrity) {
        this.is_celebrity = is_celebrity;
    }

    /**
     * Uses the alias when it is non-null and non-empty, and otherwise the username, which may
     * itself be null. For example, alias "" with username "user1" gives "user1".
     */
    public String getShowingName() {
        return TextUtils.isEmpty(this.alias) ? this.username : this.alias;
    }

    /**
     * Formats remote_id with Long.toString; the Long is unboxed first, so remote_id must be set
     * before this is called.
     */
    public String getRemoteIdString() {
        return Long.toString(this.getRemote_id());
    }

    public Boolean getIs_admin() {
        return is_admin;
    }

    public void setIs_admin(Boolean is_admin) {
        this.is_admin = is_admin;
    }

    @Override
    public boolean equals(Object anObject) {

        // A reference to the same instance returns true before any field is accessed.
        if (this == anObject) {
            return true;
        }
        else if (anObject instanceof DBFreeMember) {
            // Two members match when their remote_id values are equal, whatever their other fields
            // hold.
            return ((DBFreeMember)anObject).getRemote_id().equals(this.getRemote_id());
        }

        // Any other type falls through to Object.equals, which returns false here because the
        // references already differ.
        return super.equals(anObject);
    }

    @Override
    public int hashCode() {
        // Hashes only remote_id, which keeps it consistent with equals; a null id hashes to 0.
        return remote_id == null ? 0 : remote_id.hashCode();
    }

    /**
     * Clears the avatar URL's entry from the shared LRU cache obtained through SobrrActionUtil;
     * when no avatar is set, it does nothing.
     */
    public void destroy() {

        if (this.getAvatar_url() != null) {
            SobrrActionUtil.getLruCacheInstance().clearKeyUri(this.getAvatar_url());
        }
    }
}
