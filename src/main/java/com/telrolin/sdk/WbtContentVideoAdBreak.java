package com.telrolin.sdk;

/** Ad-break cue point for content video. */
public final class WbtContentVideoAdBreak {
  public enum Position {
    PRE_ROLL,
    MID_ROLL,
    POST_ROLL
  }

  public final String breakId;
  public final Position position;
  /**
   * Always 0 for pre-roll and post-roll, and strictly positive for mid-roll, as the constructor
   * enforces.
   */
  public final long cuePointMs;

  public WbtContentVideoAdBreak(String breakId, Position position, long cuePointMs) {
    // The stored id is the trimmed form, so " intro " is kept as "intro".
    this.breakId = validateBreakId(breakId);
    this.position = position;
    this.cuePointMs = cuePointMs;
    // Fields are assigned before these checks, but a throw here means the caller never receives
    // the object.
    if (position == null) {
      throw new IllegalArgumentException("position is required");
    }
    // A mid-roll cue of 0 or below is rejected, e.g. midRoll("a", 0) throws.
    if (position == Position.MID_ROLL && cuePointMs <= 0L) {
      throw new IllegalArgumentException("mid-roll cuePointMs must be positive");
    }
    // Pre-roll and post-roll must pass 0, which preRoll and postRoll always do.
    if (position != Position.MID_ROLL && cuePointMs != 0L) {
      throw new IllegalArgumentException("only mid-roll accepts cuePointMs");
    }
  }

  public static WbtContentVideoAdBreak preRoll(String breakId) {
    return new WbtContentVideoAdBreak(breakId, Position.PRE_ROLL, 0L);
  }

  public static WbtContentVideoAdBreak midRoll(String breakId, long cuePointMs) {
    return new WbtContentVideoAdBreak(breakId, Position.MID_ROLL, cuePointMs);
  }

  public static WbtContentVideoAdBreak postRoll(String breakId) {
    return new WbtContentVideoAdBreak(breakId, Position.POST_ROLL, 0L);
  }

  public static String validateBreakId(String breakId) {
    if (breakId == null) {
      throw new IllegalArgumentException("breakId is required");
    }
    String trimmed = breakId.trim();
    // Length is measured after trimming, so a whitespace-only id fails as empty.
    if (trimmed.length() == 0 || trimmed.length() > 128) {
      throw new IllegalArgumentException("breakId length must be 1..128");
    }
    // Scans every char, including interior ones such as a tab or newline between words.
    for (int i = 0; i < trimmed.length(); i += 1) {
      if (Character.isISOControl(trimmed.charAt(i))) {
        throw new IllegalArgumentException("breakId contains control character");
      }
    }
    return trimmed;
  }
}
