/* Stand-in for the native meeting SDK (com.meet.adapter.mtsdk, a closed SDK).
 * What a room shares as a document. */
package com.meet.adapter.mtsdk.docshare;

public class DocShareInfoRes {
  public String roomId;
  public String docId;
  public int page;
}
