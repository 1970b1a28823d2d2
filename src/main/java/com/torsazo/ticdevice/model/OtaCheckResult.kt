/*
 * Bundles optional update info for each component and derives whether any update is pending and
 * the ordered list of steps to run.
 */
package com.torsazo.ticdevice.model

data class OtaCheckResult(
    val caseUpdate: OtaUpdateInfo? = null,
    val podsUpdate: OtaUpdateInfo? = null,
    val module4GUpdate: OtaUpdateInfo? = null
) {
    val hasUpdate: Boolean
        get() = caseUpdate != null || podsUpdate != null || module4GUpdate != null

    /** 按升级顺序导出待升级项：Pods -> 4G -> Case */
    val pendingSteps: List<OtaStep>
        get() = buildList {
            // With only case and pods set, this yields PODS then CASE.
            if (podsUpdate != null) add(OtaStep.PODS)
            if (module4GUpdate != null) add(OtaStep.MODULE_4G)
            if (caseUpdate != null) add(OtaStep.CASE)
        }
}
