/*
 * Wraps the user name and password that the engine returns from registration.
 */
package com.calvovex.rtm.bean

/**
 * 注册得到的访客账号
 */
class VisitorInfo(val user: User) {
    class User(val user: String, val passwd: String)
}
