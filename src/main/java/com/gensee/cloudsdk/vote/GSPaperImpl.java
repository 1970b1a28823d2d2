/*
 * Paper module that only hands the live delegate to BaseModule, exposed as IGSPaperApi.
 */
package com.gensee.cloudsdk.vote;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;

public class GSPaperImpl extends BaseModule implements IGSPaperApi {

    public GSPaperImpl(ILiveDelegate delegate) {
        super(delegate);
    }
}
