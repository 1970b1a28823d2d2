/*
 * Enumerates four voip events, from an apply request through hangup.
 */
package com.gensee.cloudsdk.voip

enum class VoipEvent {

    APPLY, REFUSE, CONNECTED, HANGUP
}
