/*
 * An empty class with no members, so it carries nothing.
 */
package com.gensee.cloudsdk.entity.raffle;

public class RaffleParam {
}
