package com.alivc.component.player.bgm;

/** A listener of the player SDK and the listener type its setter takes. */
final class ListenerPair {
    final Class<?> listenerClass;
    final Object listener;

    ListenerPair(Class<?> listenerClass, Object listener) {
        this.listenerClass = listenerClass;
        this.listener = listener;
    }
}
