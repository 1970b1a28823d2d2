/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.conference;

public class ConferenceClientConfiguration {
  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    public ConferenceClientConfiguration build() {
      return new ConferenceClientConfiguration();
    }
  }
}
