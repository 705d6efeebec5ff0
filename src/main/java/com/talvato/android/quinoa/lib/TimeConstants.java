/*
 * Time units stored as milliseconds, each built by scaling the one before, with conversions from
 * counts to milliseconds or whole seconds; DAY is 24·60·60·1000 ms.
 */
package com.talvato.android.quinoa.lib;

public enum TimeConstants {

    MILLISECOND(1),
    SECOND(MILLISECOND.numMs(1000)),
    MINUTE(SECOND.numMs(60)),
    HOUR(MINUTE.numMs(60)),
    DAY(HOUR.numMs(24));

    private final long mMilliseconds;

    TimeConstants(long milliseconds) {
        this.mMilliseconds = milliseconds;
    }

    public long numMs(int num) {
        return num * mMilliseconds;
    }

    public long numMs() {
        return mMilliseconds;
    }

    /**
     * Integer division truncates, so MILLISECOND.numSeconds() is 0.
     */
    public long numSeconds(int num) {
        return numMs(num) / 1000;
    }

    public long numSeconds() {
        return mMilliseconds / 1000;
    }
}
