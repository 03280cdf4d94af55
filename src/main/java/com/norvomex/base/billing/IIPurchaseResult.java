/*
 * Combines IPurchaseResult and IEvent into one listener type without adding members.
 */
package com.norvomex.base.billing;

import com.norvomex.base.track.IEvent;

public interface IIPurchaseResult extends IPurchaseResult, IEvent {
}
