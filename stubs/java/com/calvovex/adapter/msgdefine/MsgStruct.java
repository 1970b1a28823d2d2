/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK).
 * One message of a session: who sent it where, and its parts. */
package com.calvovex.adapter.msgdefine;

import com.calvovex.adapter.msgdefine.submsg.ISubMsg;

import java.util.ArrayList;
import java.util.List;

public class MsgStruct {
  public static class MsgBody {
    public final List<ISubMsg> lMsgSend = new ArrayList<>();

    public List<ISubMsg> GetListMsgBody() {
      return lMsgSend;
    }
  }

  public String sMsgId;
  public int nSesType;
  public String sSesId;
  public String sSesCid;
  public String sFromUid;
  public String sFromCid;
  public long lTime;
  public final MsgBody mbMessage = new MsgBody();
}
