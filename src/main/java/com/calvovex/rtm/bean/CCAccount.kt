/*
 * Login credentials; the appID field is passed to the engine on login.
 */
package com.calvovex.rtm.bean

/**
 * 登录/注册账号
 */
class CCAccount(var loginName: String, var password: String, var version: String) {
    /**
     * 自定义用户名，注册访客时作为登录名
     */
    var customUser: String = ""

    var appID: String = ""
}
