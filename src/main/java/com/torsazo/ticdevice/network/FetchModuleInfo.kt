/*
 * Returns the 4G module update lookup synchronously, with no exception handling.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

fun fetchModuleInfo(moduleModel: String): OtaUpdateInfo? {
    return TicOtaApi.check4GModule(moduleModel)
}
