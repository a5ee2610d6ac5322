/*
 * Event kinds with numeric codes. Codes are not unique: CLICK, CONVERT and PURCHASE share 7, CLOSE
 * and PAGE_CLOSE 5, ERROR and VIDEO_ERROR 16, DOWNLOAD_START and DOWNLOAD_PROGRESS 8, APP_OPEN and
 * PAGE_OPEN 21, so a value cannot map back to one constant and ReportPriority, which switches on
 * it, treats them alike.
 */
package com.telrolin.report;

public enum ReportEventType {
    REQ_DOWN(1),
    REQ_UPPER(2),
    FILL(3),
    FILL_COUNT(4),
    CLOSE(5),
    SHOW(6),
    CLICK(7),
    CONVERT(7),
    PURCHASE(7),
    DOWNLOAD_START(8),
    DOWNLOAD_PROGRESS(8),
    DOWNLOAD_COMPLETE(9),
    INSTALL_START(10),
    INSTALLED(11),
    VIDEO_START(12),
    VIDEO_CLOSE(13),
    VIDEO_SKIP(14),
    VIDEO_COMPLETE(15),
    VIDEO_FIRST_QUARTILE(25),
    VIDEO_MIDPOINT(26),
    VIDEO_THIRD_QUARTILE(27),
    VIDEO_ERROR(16),
    VIDEO_MUTE(28),
    VIDEO_UNMUTE(29),
    VIDEO_PAUSE(30),
    VIDEO_RESUME(31),
    COMPANION_IMPRESSION(32),
    COMPANION_CLICK(33),
    REWARD_EARNED(34),
    ERROR(16),
    TIMEOUT(17),
    FILTER_FILL(18),
    DEEPLINK_SUCCESS(19),
    DEEPLINK_FAIL(20),
    APP_OPEN(21),
    PAGE_OPEN(21),
    PAGE_CLOSE(5),
    DOWNLOAD_PROMPT_SHOW(22),
    DOWNLOAD_PROMPT_DISMISS(23),
    DOWNLOAD_PROMPT_CANCEL(24),
    CUSTOM(99);

    public final int value;

    ReportEventType(int value) {
        this.value = value;
    }
}
