/*
 * Push-stream module that only hands the live delegate to BaseModule, exposed as IGSPushStreamAPI.
 */
package com.gensee.cloudsdk.pushstream;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;

public class GSPushStreamImpl extends BaseModule implements IGSPushStreamAPI {

    public GSPushStreamImpl(ILiveDelegate delegate) {
        super(delegate);
    }
}
