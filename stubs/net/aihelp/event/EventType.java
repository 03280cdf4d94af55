// Stand-in for the AIHelp customer-service SDK's event types (net.aihelp, 5.x, not served).
package net.aihelp.event;

public enum EventType {
    /** {"isSuccess": boolean} once init is done. */
    INITIALIZATION,
    /** {"msgCount": int}, the unread-message count. */
    MESSAGE_ARRIVAL
}
