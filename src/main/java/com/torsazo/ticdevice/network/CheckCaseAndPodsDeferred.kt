/*
 * Calls the case-and-pods check directly and returns its nullable pair, with no exception handling
 * or thread switch.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

fun checkCaseAndPodsDeferred(
    authToken: String,
    caseFwVersion: String,
    podsFwVersion: String
): Pair<OtaUpdateInfo?, OtaUpdateInfo?>? {
    return TicOtaApi.checkCaseAndPods(authToken, caseFwVersion, podsFwVersion)
}
