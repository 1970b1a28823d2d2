/*
 * Immutable set of six string payment parameters for a gift, set once in the constructor and read
 * through getters. The constructor takes them in field order, from timeStamp to packages; because
 * all six are Strings, two swapped arguments still compile and go unnoticed.
 */
package com.gensee.cloudsdk.http.bean.gift;

/**
 * 礼物支付参数
 */
public class GiftPayInfo {
    private String timeStamp;
    private String paySign;
    private String nonceStr;
    private String prepayId;
    private String mchId;
    private String packages;

    public GiftPayInfo(String timeStamp, String paySign, String nonceStr, String prepayId, String mchId, String packages) {
        this.timeStamp = timeStamp;
        this.paySign = paySign;
        this.nonceStr = nonceStr;
        this.prepayId = prepayId;
        this.mchId = mchId;
        this.packages = packages;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getPaySign() {
        return paySign;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getMchId() {
        return mchId;
    }

    public String getPackages() {
        return packages;
    }
}
