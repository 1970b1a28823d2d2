/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK). */
package com.calvovex.adapter.msgdefine.submsg;

public class MsgEvent implements ISubMsg {
  public int action;

  @Override
  public int getMsgType() {
    return 6;
  }
}
