package com.common.mm.lib.sharedb;

/**
 * Carries the key string of a row. T is not used by any field.
 */
class KeyHolder<T> {
    public String key;
}
