package com.norvomex.adstrategy;

public final class R {
    private R() {
    }
}
