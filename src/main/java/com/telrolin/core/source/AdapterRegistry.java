/*
 * Maps normalized channel codes to adapter factories and builds adapters from them. register and
 * the lookups all pass through normalizeChannelCode, so " Foo " and "FOO" reach the same entry.
 * create turns every failure into a WbtException, and the error code depends on which step failed.
 */
package com.telrolin.core.source;

import com.telrolin.core.WbtException;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtErrorCode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public final class AdapterRegistry {
    public final HashMap<String, AdSourceAdapterFactory> factories = new HashMap<String, AdSourceAdapterFactory>();

    /**
     * Null factories, or factories whose channelCode throws or is blank, are ignored without
     * error; a second factory for the same code replaces the first.
     */
    public void register(AdSourceAdapterFactory factory) {
        if (factory == null) {
            return;
        }
        String channelCode = normalizeFactoryChannelCode(factory);
        if (channelCode == null) {
            return;
        }
        factories.put(channelCode, factory);
    }

    public void unregister(String channelCode) {
        String normalized = normalizeChannelCode(channelCode);
        if (normalized != null) {
            factories.remove(normalized);
        }
    }

    public boolean contains(String channelCode) {
        String normalized = normalizeChannelCode(channelCode);
        return normalized != null && factories.containsKey(normalized);
    }

    public AdSourceAdapter create(String channelCode, WbtAdType adType) {
        String normalized = normalizeChannelCode(channelCode);
        AdSourceAdapterFactory factory = normalized == null ? null : factories.get(normalized);
        if (factory == null) {
            // Uses ADAPTER_NOT_FOUND for an unknown code, and the message keeps the caller's
            // original text.
            throw new WbtException(WbtErrorCode.ADAPTER_NOT_FOUND, channelCode);
        }
        Set<WbtAdType> supportedAdTypes;
        try {
            // A throwing supportedAdTypes is reported as AD_TYPE_NOT_SUPPORTED; a null set or a
            // missing type gets the same code.
            supportedAdTypes = factory.supportedAdTypes();
        } catch (Throwable ignored) {
            throw new WbtException(WbtErrorCode.AD_TYPE_NOT_SUPPORTED, channelCode + ":" + adType + ":supported types unavailable");
        }
        if (supportedAdTypes == null || !supportedAdTypes.contains(adType)) {
            throw new WbtException(WbtErrorCode.AD_TYPE_NOT_SUPPORTED, channelCode + ":" + adType);
        }
        AdSourceAdapter adapter;
        try {
            // Only after the type check passes is the factory asked to build; a throw or a null
            // result becomes SOURCE_LOAD_FAILED.
            adapter = factory.create(adType);
        } catch (Throwable ignored) {
            throw new WbtException(WbtErrorCode.SOURCE_LOAD_FAILED, channelCode + ":" + adType + ":adapter create failed");
        }
        if (adapter == null) {
            throw new WbtException(WbtErrorCode.SOURCE_LOAD_FAILED, channelCode + ":" + adType + ":adapter is null");
        }
        return adapter;
    }

    public static String normalizeFactoryChannelCode(AdSourceAdapterFactory factory) {
        if (factory == null) {
            return null;
        }
        try {
            return normalizeChannelCode(factory.channelCode());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Trims and lowercases with Locale.US, so " Foo " becomes "foo". Null, blank and any casing of
     * "null" return null, and callers treat that as no channel.
     */
    public static String normalizeChannelCode(String channelCode) {
        if (channelCode == null) {
            return null;
        }
        String normalized = channelCode.trim();
        if (normalized.length() == 0 || "null".equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized.toLowerCase(Locale.US);
    }
}
