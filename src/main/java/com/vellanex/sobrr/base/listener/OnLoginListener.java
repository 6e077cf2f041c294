package com.vellanex.sobrr.base.listener;

import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

import java.util.HashMap;

/**
 * 在登录成功时做出回调。
 */
public interface OnLoginListener {
    /**
     *
     * @param userName 用户名
     * @param userInfos 其他用户信息
     * */
    boolean onSignin(String userName, HashMap<String, Object> userInfos);

    /**
     * @param dbFreeMember 注册的用户信息
     * */
    boolean onSignUp(DBFreeMember dbFreeMember);
}
