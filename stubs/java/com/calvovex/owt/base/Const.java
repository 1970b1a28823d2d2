/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.base;

public class Const {
  /** The stand-in server asks clients for no SDK type. */
  public static void setSDKType(String type) {}
}
