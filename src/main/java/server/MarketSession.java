/*
 * Defines the two trading sessions by their opening times in nanoseconds of day, with a noon
 * cutoff deciding the session of a trade time. A time of exactly noon counts as AM.
 */
package server;

import java.time.LocalTime;

enum MarketSession {

    AM(LocalTime.of( 9, 0, 0 )),
    PM(LocalTime.of( 12, 30, 0 ));

    static final long SESSION_CUTOFF = LocalTime.of( 12, 0, 0 ).toNanoOfDay();

    private long startTime;

    MarketSession( LocalTime startTime ) {
        this.startTime = startTime.toNanoOfDay();
    }

    long getStartTime() {
        return startTime;
    }

    static boolean isPm( long time ) {
        return time > SESSION_CUTOFF;
    }
}
