/*
 * Interface implemented by GSPerTransferImpl; it declares no members.
 */
package com.gensee.cloudsdk.transfer;

public interface IGSPerTransferAPI {
}
