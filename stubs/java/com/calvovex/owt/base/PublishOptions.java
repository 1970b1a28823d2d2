/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.base;

public class PublishOptions {
  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    public PublishOptions build() {
      return new PublishOptions();
    }
  }
}
