/*
 * Records a link-state change: the previous and the current int state, each read through its own
 * getter.
 */
package com.aliyun.im.interaction;

/**
 * A change of the engine's link state.
 */
public class ImLinkStateEvent {
    private final int previousState;
    private final int currentState;

    public ImLinkStateEvent(int previousState, int currentState) {
        this.previousState = previousState;
        this.currentState = currentState;
    }

    public int getPreviousState() {
        return previousState;
    }

    public int getCurrentState() {
        return currentState;
    }
}
