/*
 * Stand-in for the Aliyun player SDK's AliPlayerFactory (a closed native player): makes the
 * stand-in AliPlayer.
 */
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {
    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer(context);
    }

    /** The SDK version whose calls this stand-in answers. */
    public static String getSdkVersion() {
        return "5.4.1";
    }
}
