/*
 * A countdown module with no behavior of its own; it only hands its delegate to BaseModule.
 */
package com.gensee.cloudsdk.countdown;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;

public class GSCountdownImpl extends BaseModule implements IGSCountdownApi {

    public GSCountdownImpl(ILiveDelegate delegate) {
        super(delegate);
    }
}
