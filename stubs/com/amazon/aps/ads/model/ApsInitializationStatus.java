// Stand-in for Amazon APS (not served): the start's result.
package com.amazon.aps.ads.model;

public final class ApsInitializationStatus {
}
