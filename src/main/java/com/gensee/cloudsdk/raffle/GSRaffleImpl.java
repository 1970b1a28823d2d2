/*
 * Raffle module that only hands the live delegate to BaseModule, exposed as IGSRaffleApi.
 */
package com.gensee.cloudsdk.raffle;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;

public class GSRaffleImpl extends BaseModule implements IGSRaffleApi {

    public GSRaffleImpl(ILiveDelegate delegate) {
        super(delegate);
    }
}
