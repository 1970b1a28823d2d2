/*
 * Product module whose constructor hands the live delegate to BaseModule; it declares nothing
 * else.
 */
package com.gensee.cloudsdk.good;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;

public class GSGoodImpl extends BaseModule implements IGSGoodApi {

    public GSGoodImpl(ILiveDelegate delegate) {
        super(delegate);
    }
}
