/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK). */
package com.calvovex.adapter.group;

public class StGpAction {
  public String gid;
  public int action;
}
