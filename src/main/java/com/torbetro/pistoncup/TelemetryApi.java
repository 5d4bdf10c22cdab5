package com.torbetro.pistoncup;

import java.time.Instant;

final class TelemetryApi {
    /** Epoch milliseconds of an ISO time; 0 when empty or unparsed. */
    static long millis(String iso) {
        Instant time = CupData.utc(iso);
        return time == null ? 0 : time.toEpochMilli();
    }
}
