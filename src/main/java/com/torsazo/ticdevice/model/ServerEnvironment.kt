/*
 * Pairs each server environment name with its API base address.
 */
package com.torsazo.ticdevice.model

enum class ServerEnvironment(val baseUrl: String) {
    PRD("https://voice-api.example/api"),
    PRE("https://voice-api-pre.example/api"),
    SIT("https://voice-api-sit.example/api")
}
