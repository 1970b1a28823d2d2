/*
 * Request body with a single public integer duration and nothing else.
 */
package com.gensee.cloudsdk.http.param;

public class RollCallParam {


    public int duration;
}
