/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK). */
package com.calvovex.adapter.jnipack.jniclass;

public class DevNotify {
  public int type;
  public String content;
}
