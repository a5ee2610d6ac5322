/*
 * Kinds of supplier source; SupplierConfig defaults to SDK.
 */
package com.telrolin.core.strategy;

public enum SourceType {
    API,
    SDK
}
