/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.base;

public class Const {
  private static volatile String sdkType = "Android";

  public static void setSDKType(String type) {
    sdkType = type;
  }

  public static String getSDKType() {
    return sdkType;
  }
}
