/* Stand-in for the native meeting SDK (com.meet.adapter.mtsdk, a closed SDK).
 * A video layout: its regions as fractions of the canvas. */
package com.meet.adapter.mtsdk;

import java.util.ArrayList;
import java.util.List;

public class VoiceLayout {
  public static class Region {
    public String id;
    public int left_num;
    public int left_den = 1;
    public int top_num;
    public int top_den = 1;
    public int width_num = 1;
    public int width_den = 1;
    public int height_num = 1;
    public int height_den = 1;
  }

  public String id;
  public List<Region> region = new ArrayList<>();
}
