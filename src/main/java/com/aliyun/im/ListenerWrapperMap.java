package com.aliyun.im;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * One wrapper per caller listener (by identity), made by the factory on first use.
 */
class ListenerWrapperMap<L, W> {

    private final Map<L, W> wrappers = new IdentityHashMap<>();
    private final Function<L, W> factory;

    ListenerWrapperMap(Function<L, W> factory) {
        this.factory = factory;
    }

    synchronized W getOrCreate(L listener) {
        return wrappers.computeIfAbsent(listener, factory);
    }

    synchronized W remove(L listener) {
        return wrappers.remove(listener);
    }

    synchronized void clear() {
        wrappers.clear();
    }
}
