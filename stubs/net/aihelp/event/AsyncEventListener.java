// Stand-in for the AIHelp customer-service SDK's event listener type (net.aihelp, 5.x, not served).
package net.aihelp.event;

public interface AsyncEventListener {
    /**
     * jsonEventData is the event as a JSON object string.
     */
    void onAsyncEventReceived(String jsonEventData);
}
