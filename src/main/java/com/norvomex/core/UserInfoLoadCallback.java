/*
 * Serves as both an A/B load callback and a user-info callback over one untyped target. onLoaded
 * casts the target to IvySdk$3$1, and onResult casts it to a Consumer for IvySdk.handleUserInfo,
 * so the target's type must match the method that is called.
 */
package com.norvomex.core;

import androidx.core.util.Consumer;

import com.norvomex.core.ab.IvyABManager;
import com.norvomex.remote.IRCManager;

public final class UserInfoLoadCallback implements IvyABManager.LoadAbCallback, IRCManager.UserInfoCallback {
    public final Object target;

    public UserInfoLoadCallback(Object target) {
        this.target = target;
    }

    @Override
    public void onLoaded(boolean loaded) {
        ((IvySdk$3$1) target).onAbConfigLoaded(loaded);
    }

    @Override
    public void onResult(String info) {
        IvySdk.handleUserInfo((Consumer) target, info);
    }
}
