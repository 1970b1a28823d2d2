/*
 * Layout module built on BaseModule. Its one method of its own only writes the given CV API server
 * address to the debug log.
 */
package com.gensee.cloudsdk.layout;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;
import com.gensee.cloudsdk.util.GSLog;

/**
 * 布局：CV API 服务地址写进日志
 */
public class GSLayoutImpl extends BaseModule implements IGSLayoutAPI {
    private static final String TAG = "GSLayoutImpl";

    public GSLayoutImpl(ILiveDelegate delegate) {
        super(delegate);
    }

    /**
     * Stores nothing: the address appears only in the log, so later calls cannot read it back.
     */
    public void setCVApiServer(String cvApiServer) {
        GSLog.d(TAG, "setCVApiServer " + cvApiServer);
    }
}
