/*
 * Wraps a host-supplied reader as an OAID provider, registers it in the global registry, and keeps
 * it in a shared volatile field. Install and uninstall are synchronized so that the registry and
 * the field change together. isInstalled reads the field without locking.
 */
package com.telrolin.oaid;

import android.content.Context;

import com.telrolin.core.privacy.OaidProvider;
import com.telrolin.core.privacy.OaidProviderRegistry;

/**
 * Installs an OAID provider that reads the OAID through a host-supplied reader.
 */
public final class WbtOaid {

    /** The provider currently installed by this module, or null. */
    public static volatile OaidProvider current;

    /**
     * Installs a provider that reads the OAID through the given host reader.
     *
     * <p>If this module had already installed a different provider, that one is
     * removed from the registry once the new one is accepted.
     *
     * @param reader host-supplied reader
     * @return true when the registry accepted this reader's provider;
     *         false when the reader is null or the registry refused the provider
     */
    public static synchronized boolean install(Reader reader) {
        if (reader == null) {
            return false;
        }
        // A new lambda is built on every call, so any earlier provider is always a different
        // object from this one.
        OaidProvider provider = context -> reader.read(context);

        // On refusal, the field is left untouched and any earlier provider stays registered.
        if (!OaidProviderRegistry.install(provider)) {
            return false;
        }

        // The old provider is removed only after the new one is accepted, so a refused install
        // never leaves the module with none.
        OaidProvider previous = current;
        current = provider;
        if (previous != null && previous != provider) {
            OaidProviderRegistry.uninstall(previous);
        }
        return true;
    }

    /** @return true when the OAID provider installed by this module is active. */
    public static boolean isInstalled() {
        return OaidProviderRegistry.isInstalled(current);
    }

    /** Removes this module's provider from the global registry. */
    public static synchronized void uninstall() {
        OaidProvider provider = current;
        // The field is cleared first, so the module no longer holds this provider once the
        // registry removes it.
        current = null;
        OaidProviderRegistry.uninstall(provider);
    }

    /**
     * Reads the device's OAID using the given context.
     */
    public interface Reader {
        String read(Context context);
    }
}
