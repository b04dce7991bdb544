/*
 * Ordered list of tag callbacks. getCallbacks returns the live list, so any change a caller makes
 * affects it directly.
 */
package com.ralvelor.nfclib;

import java.util.ArrayList;

final class TagCallbackList {
    private ArrayList<TagCallback> callbacks = new ArrayList<>();

    final void addCallback(TagCallback callback) {
        this.callbacks.add(callback);
    }

    final void clearCallbacks() {
        this.callbacks.clear();
    }

    final ArrayList<TagCallback> getCallbacks() {
        return this.callbacks;
    }
}
