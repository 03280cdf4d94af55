/*
 * Builds a lookup from event name to the tracking platforms that event should be sent to, from a
 * JSON object of per-event digit strings. setup first loads the global entries, then each object
 * in the "country" array whose country list contains the device country code. Because each parsed
 * event replaces any earlier entry with the same name, country-specific rules override the global
 * ones. getTrackPlatform then reads the finished map.
 */
package com.norvomex.track;

import com.norvomex.base.track.TrackPlatform;
import com.norvomex.base.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventChannelUtil {

    /**
     * Event name to platform list; an event mapped to an empty list is known but sent nowhere.
     */
    private Map<String, List<TrackPlatform>> channels = new HashMap<>();

    private void loopConfig(JSONObject channel, boolean checkCountry) {
        // With checkCountry set, an entry is skipped when its "country" array is missing, empty,
        // unreadable, or lacks the current country code (compared case-insensitively).
        if (checkCountry && channel.has("country")) {
            try {
                JSONArray countries = channel.optJSONArray("country");
                String required = Util.countryCode();
                if (countries != null && countries.length() > 0) {
                    boolean inside = false;
                    for (int i=0; i<countries.length(); i++) {
                        String country = countries.optString(i);
                        if (country.equalsIgnoreCase(required)) {
                            inside = true;
                            break;
                        }
                    }
                    if (!inside) {
                        return;
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                return;
            }
        }

        Iterator<String> iterator = channel.keys();
        while (iterator.hasNext()) {
            String event = iterator.next();
            // The "country" key holds rules or filters, not an event, so it is never parsed as
            // one.
            if (event.equalsIgnoreCase("country")) {
                continue;
            }
            String channelData = channel.optString(event);
            List<TrackPlatform> parsedPlatforms = new ArrayList<>();
            // put replaces any list an earlier entry stored for this event.
            channels.put(event, parsedPlatforms);
            // Each character is one flag, for example "10100" gives APPSFLYER and FACEBOOK; an
            // empty string yields no platforms.
            String[] digits = channelData.split("");
            for (int i=0; i< digits.length; i++){
                String digit  = digits[i];
                if ("1".equals(digit)) {
                    // Positions 0 to 4 map to fixed platforms; flags beyond position 4 and
                    // characters other than "1" are ignored.
                    switch (i) {
                        case 0:
                            parsedPlatforms.add(TrackPlatform.APPSFLYER);
                            break;
                        case 1:
                            parsedPlatforms.add(TrackPlatform.FIREBASE);
                            break;
                        case 2:
                            parsedPlatforms.add(TrackPlatform.FACEBOOK);
                            break;
                        case 3:
                            parsedPlatforms.add(TrackPlatform.THINKING_DATA);
                            break;
                        case 4:
                            parsedPlatforms.add(TrackPlatform.AXON);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns null for an event that no loaded entry named.
     */
    public List<TrackPlatform> getTrackPlatform(String event) {
        return this.channels.get(event);
    }

    public void setup(JSONObject channels) {
        // Global entries are loaded first so the country-matched entries below can override them.
        loopConfig(channels, false);
        if (channels.has("country")) {
            JSONArray countriesChannels = channels.optJSONArray("country");
            if (countriesChannels != null && countriesChannels.length() > 0) {
                for (int i=0; i<countriesChannels.length(); i++) {
                    try {
                        JSONObject channel = countriesChannels.optJSONObject(i);
                        if (channel != null) {
                            loopConfig(channel, true);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
}
