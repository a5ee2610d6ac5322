/*
 * Holds fixed lowercase string constants for channel codes, so any equals comparison against them
 * must match case exactly.
 */
package com.telrolin.sdk;

/**
 * Public channel code constants.
 */
public final class WbtChannelCode {

    public static final String API = "api";

    public static final String SAMPLE = "sample_sdk";

    public static final String CSJ = "csj";
    public static final String YLH = "ylh";
    public static final String BD = "bd";
    public static final String KS = "ks";
    public static final String JD = "jd";
}
