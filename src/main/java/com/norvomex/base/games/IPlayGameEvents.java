package com.norvomex.base.games;

/**
 * this is used for listener
 */
public interface IPlayGameEvents {
    void onLoadEvents(String eventsJson);
    void onReadArchive(String id, String archive);
    /**
     * isSuccess is a boxed Boolean, so it can be null, unlike a primitive.
     */
    void onWriteArchive(String id, String archive, Boolean isSuccess);
}
