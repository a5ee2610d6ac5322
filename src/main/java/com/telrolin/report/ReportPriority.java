/*
 * Three priority tiers where a smaller level means more urgent, each with its own delay in ms.
 */
package com.telrolin.report;

public enum ReportPriority {
    HIGH(1, 0),
    MEDIUM(2, 1000),
    LOW(3, 5000);

    public final int level;
    public final long delayMs;

    ReportPriority(int level, long delayMs) {
        this.level = level;
        this.delayMs = delayMs;
    }

    public static ReportPriority fromEventType(ReportEventType type) {
        if (type == null) return LOW;
        // Checked before the switch because codes 32 and 33 would otherwise fall to LOW.
        if (type == ReportEventType.COMPANION_IMPRESSION || type == ReportEventType.COMPANION_CLICK) {
            return HIGH;
        }
        // Codes 2, 3 and 5 (REQ_UPPER, FILL, CLOSE, PAGE_CLOSE) give MEDIUM; 6 and 7 (SHOW, CLICK,
        // CONVERT, PURCHASE) give HIGH.
        switch (type.value) {
            case 2:
            case 3:
            case 5:
                return MEDIUM;
            case 6:
            case 7:
                return HIGH;
            default:
                return LOW;
        }
    }

    public int level() { return level; }
    public long delayMs() { return delayMs; }
    public boolean higherThan(ReportPriority other) {
        // A null argument counts as LOW, so LOW.higherThan(null) is false.
        ReportPriority p = other == null ? LOW : other;
        return this.level < p.level;
    }
}
