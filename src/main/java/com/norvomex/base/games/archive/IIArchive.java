/*
 * Adds a setup step, given a JSON object and debug flag, to archive operations.
 */
package com.norvomex.base.games.archive;

import org.json.JSONObject;

public interface IIArchive extends IArchive {
    void setup(JSONObject setupJson, boolean isDebug);
}
