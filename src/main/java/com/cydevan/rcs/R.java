package com.cydevan.rcs;

public final class R {
    private R() {
    }
}
