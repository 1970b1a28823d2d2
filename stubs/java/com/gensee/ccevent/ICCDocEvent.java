/*
 * Stand-in for the CC document-share event interface (com.gensee.ccevent, outside code that is not
 * served): the document events the RTM handler hands to the document managers. Members as called.
 */
package com.gensee.ccevent;

import com.google.gson.JsonObject;

public interface ICCDocEvent {

    void cloudShareType(JsonObject jsonObject);

    void wbEvent(JsonObject jsonObject);

    void docEvent(JsonObject jsonObject);

    void docPub(JsonObject jsonObject, boolean isPublish);
}
