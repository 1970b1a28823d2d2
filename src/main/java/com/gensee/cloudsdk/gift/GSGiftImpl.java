/*
 * Gift module whose constructor passes the live delegate to BaseModule; it declares nothing else.
 */
package com.gensee.cloudsdk.gift;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;

public class GSGiftImpl extends BaseModule implements IGSGiftApi {

    public GSGiftImpl(ILiveDelegate delegate) {
        super(delegate);
    }
}
