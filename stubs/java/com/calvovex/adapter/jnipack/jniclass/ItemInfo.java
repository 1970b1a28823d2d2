/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK). */
package com.calvovex.adapter.jnipack.jniclass;

public class ItemInfo {
  public enum EM_ITEMOWNER { EIW_PERSON, EIW_GROUP }

  public int emw;
  public String sCid;
  public String sId;
}
