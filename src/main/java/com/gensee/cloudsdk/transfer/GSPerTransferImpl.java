/*
 * Per-transfer module that only hands the live delegate to BaseModule, exposed as
 * IGSPerTransferAPI.
 */
package com.gensee.cloudsdk.transfer;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;

public class GSPerTransferImpl extends BaseModule implements IGSPerTransferAPI {

    public GSPerTransferImpl(ILiveDelegate delegate) {
        super(delegate);
    }
}
