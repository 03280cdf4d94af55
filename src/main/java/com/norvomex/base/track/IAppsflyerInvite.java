/*
 * The contract for reading attribution ids and recording a user invitation; AbsTrack answers it
 * with null and a no-op.
 */
package com.norvomex.base.track;

public interface IAppsflyerInvite {
    String getAppsflyerId();

    String getAppsflyerInviterId();

    void appsflyerInviteUser(String inviterId, String inviteeId, String inviteChannel, String inviteParams);
}
