package com.alivc.component.player.bgm;

/**
 * A background music player the live pusher drives: AliPlayerAdapter (the player SDK, looked up at
 * runtime) or PlatformDecoderPlayer (MediaExtractor and MediaCodec). Both report through
 * BGMPlayerEventJNI to the listener handle they are given.
 */
interface BgmPlayerBackend {
    void setListenerHandle(long handle);

    void setDataSource(String url);

    long getDuration();

    void pause();

    void prepare();

    void setAutoPlay(boolean autoPlay);

    void setLoop(boolean loop);

    void start();

    void stop();
}
