/*
 * Stand-in for the Aliyun player SDK's AliPlayerGlobalSettings (a closed native player): keeps the
 * process-wide options it is given.
 */
package com.aliyun.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AliPlayerGlobalSettings {
    static final Map<Integer, Integer> OPTIONS = new ConcurrentHashMap<>();

    public static void setOption(int key, int value) {
        OPTIONS.put(key, value);
    }
}
