/*
 * Declares an empty class; GoodListCallback and GoodData hold lists of it.
 */
package com.gensee.cloudsdk.http.bean.good;

public class GoodBean {
}
