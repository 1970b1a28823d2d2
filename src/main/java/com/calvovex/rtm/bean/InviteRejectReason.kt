package com.calvovex.rtm.bean

/**
 * 拒绝邀请的原因
 */
class InviteRejectReason
