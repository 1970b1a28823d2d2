/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK). */
package com.calvovex.adapter.msgdefine.submsg;

public interface ISubMsg {
  int getMsgType();
}
