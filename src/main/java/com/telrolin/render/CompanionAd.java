/*
 * One companion creative: size, static resource and MIME type, click-through URL, and its own
 * tracker lists, starting empty.
 */
package com.telrolin.render;

import java.util.ArrayList;
import java.util.List;

public final class CompanionAd {
    public String companionId;
    public int width;
    public int height;
    public String staticResourceUrl;
    public String staticResourceMime;
    public String clickThroughUrl;
    public List<String> impressionTrackers = new ArrayList<>();
    public List<String> clickTrackers = new ArrayList<>();
}
