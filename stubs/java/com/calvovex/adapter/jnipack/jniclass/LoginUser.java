/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK).
 * The account a login opened. */
package com.calvovex.adapter.jnipack.jniclass;

public class LoginUser {
  public String m_sUser;
  public String m_sUid;
  public String m_sCid;
  public String m_sName;
  public String m_sAuthsid;
  public String m_appid;
}
