/*
 * Passes key and value to AbstractMap.SimpleEntry and adds no state, so equality and hashing are
 * those of the superclass.
 */
package com.fenretra.android.flightspecials.ui;

import java.util.AbstractMap;

/**
 * A group of the specials list: the key is the group's row, the value its children.
 */
public class SpecialsEntry<K, V> extends AbstractMap.SimpleEntry<K, V> {
    private static final long serialVersionUID = 1L;

    public SpecialsEntry(K key, V value) {
        super(key, value);
    }
}
