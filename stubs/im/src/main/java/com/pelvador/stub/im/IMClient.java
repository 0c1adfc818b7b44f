/*
 * STAND-IN: this file stands in for the IM SDK that com.pelvador.chat.ChatServerV2 runs over; no
 * registry serves one. It is in-process: every IMClient signed in under one sdk app id shares
 * that app's groups, so a second client, signed in as another member, can post group text to the
 * first (sendGroupText). It has only what ChatServerV2 and that call need.
 */
package com.pelvador.stub.im;

import android.text.TextUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IMClient {
    public static final int ERR_NOT_INITED = 1;
    public static final int ERR_SIG_REFUSED = 2;
    public static final int ERR_NOT_LOGGED_IN = 3;
    public static final int ERR_INVALID_GROUP = 4;

    public interface Callback {
        void onSuccess();

        void onError(int code, String desc);
    }

    public interface GroupTextListener {
        void onGroupText(String groupId, String senderId, String text);
    }

    /**
     * "sdkAppId/groupId" -> the members signed in to that group
     */
    private static final Map<String, Set<IMClient>> GROUPS = new ConcurrentHashMap<>();

    private String mSdkAppId;
    private String mUserId;
    private final Set<String> mGroups = ConcurrentHashMap.newKeySet();
    private GroupTextListener mListener;

    /**
     * @return false when the sdk app id is empty
     */
    public boolean init(String sdkAppId) {
        if (TextUtils.isEmpty(sdkAppId)) return false;
        mSdkAppId = sdkAppId;
        return true;
    }

    public void unInit() {
        logout();
        mSdkAppId = null;
    }

    /**
     * An empty user id or user sig is refused.
     */
    public void login(String userId, String userSig, Callback callback) {
        if (mSdkAppId == null) {
            callback.onError(ERR_NOT_INITED, "not inited");
        } else if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userSig)) {
            callback.onError(ERR_SIG_REFUSED, "user sig refused");
        } else {
            mUserId = userId;
            callback.onSuccess();
        }
    }

    public void logout() {
        for (String groupId : mGroups) {
            quitGroup(groupId);
        }
        mUserId = null;
    }

    public void joinGroup(String groupId, Callback callback) {
        if (mUserId == null) {
            callback.onError(ERR_NOT_LOGGED_IN, "not logged in");
        } else if (TextUtils.isEmpty(groupId)) {
            callback.onError(ERR_INVALID_GROUP, "invalid group id");
        } else {
            members(groupId).add(this);
            mGroups.add(groupId);
            callback.onSuccess();
        }
    }

    public void quitGroup(String groupId) {
        members(groupId).remove(this);
        mGroups.remove(groupId);
    }

    public void setGroupTextListener(GroupTextListener listener) {
        mListener = listener;
    }

    /**
     * Posts text to a group this client has joined; every other member's listener receives it.
     */
    public void sendGroupText(String groupId, String text, Callback callback) {
        if (mUserId == null || !mGroups.contains(groupId)) {
            callback.onError(ERR_NOT_LOGGED_IN, "not a member of " + groupId);
            return;
        }
        for (IMClient member : members(groupId)) {
            if (member != this && member.mListener != null) {
                member.mListener.onGroupText(groupId, mUserId, text);
            }
        }
        callback.onSuccess();
    }

    private Set<IMClient> members(String groupId) {
        return GROUPS.computeIfAbsent(mSdkAppId + "/" + groupId, k -> ConcurrentHashMap.newKeySet());
    }
}
