package com.gensee.cloudsdk.stream;

public interface IGSStreamApi {
}
