/*
 * A class with no fields or methods, so it holds nothing.
 */
package com.gensee.cloudsdk.http.bean.raffle;

public class RaffleData {
}
