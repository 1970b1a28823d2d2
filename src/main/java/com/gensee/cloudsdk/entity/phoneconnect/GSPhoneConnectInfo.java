/*
 * Declares a class with no fields or methods, so it carries nothing.
 */
package com.gensee.cloudsdk.entity.phoneconnect;

public class GSPhoneConnectInfo {
}
