package com.norvomex.aihelp;

public final class R {
    private R() {
    }
}
