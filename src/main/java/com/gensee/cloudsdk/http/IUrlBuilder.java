package com.gensee.cloudsdk.http;

/**
 * Builds request URLs on the server bases current at call time.
 */
public interface IUrlBuilder {

    String appendYunBoUrl(String... extPaths);

    String appendCVACUrl(String... extPaths);
}
