/*
 * Notice module that only hands the live delegate to BaseModule, exposed as INoticeApi.
 */
package com.gensee.cloudsdk.notice;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;

public class GSNoticeImpl extends BaseModule implements INoticeApi {

    public GSNoticeImpl(ILiveDelegate delegate) {
        super(delegate);
    }
}
