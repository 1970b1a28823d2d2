/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK). */
package com.calvovex.adapter.msgdefine.submsg;

public class MsgText implements ISubMsg {
  private final String msgText;

  public MsgText(String msgText) {
    this.msgText = msgText;
  }

  @Override
  public int getMsgType() {
    return 0;
  }

  public String getMsgText() {
    return msgText;
  }
}
