/*
 * Immutable record of one scheduler decision for a single slot. It holds what to do (load,
 * release, disable or keep), the slot id and ad type it targets, the reason text and a numeric
 * score. Each static factory fixes the action type, so callers supply only the other fields.
 * AdAutoScheduler builds these from policy decisions and hands them to an AdActionExecutor.
 */
package com.norvomex.adstrategy.scheduler;

import com.norvomex.adstrategy.AdType;

public class AdAction {

    private final AdActionType type;
    private final String slotId;
    private final AdType adType;
    private final String reason;
    /**
     * The score is carried through to logs and emitted actions. The scheduler uses -100 for forced
     * releases and 0 when no policy decided.
     */
    private final int score;

    public AdAction(AdActionType type, String slotId, AdType adType, String reason, int score) {
        this.type = type;
        this.slotId = slotId;
        this.adType = adType;
        this.reason = reason;
        this.score = score;
    }

    public static AdAction disable(String slotId, AdType adType, String reason, int score) {
        return new AdAction(AdActionType.DISABLE, slotId, adType, reason, score);
    }

    public static AdAction keep(String slotId, AdType adType, String reason, int score) {
        return new AdAction(AdActionType.KEEP, slotId, adType, reason, score);
    }

    public static AdAction load(String slotId, AdType adType, String reason, int score) {
        return new AdAction(AdActionType.LOAD, slotId, adType, reason, score);
    }

    public static AdAction release(String slotId, AdType adType, String reason, int score) {
        return new AdAction(AdActionType.RELEASE, slotId, adType, reason, score);
    }

    public AdType getAdType() {
        return adType;
    }

    public String getReason() {
        return reason;
    }

    public int getScore() {
        return score;
    }

    public String getSlotId() {
        return slotId;
    }

    public AdActionType getType() {
        return type;
    }
}
