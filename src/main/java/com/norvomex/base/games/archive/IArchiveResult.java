/*
 * Receives an archive outcome: data on success, an error string on failure.
 */
package com.norvomex.base.games.archive;

public interface IArchiveResult {
    void onSuccess(String configJson, String data, String metadata);
    void onFailure(String configJson, String error, String metadata);
}
