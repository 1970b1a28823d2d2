/*
 * Groups the pull-stream addresses for one live stream: one StreamData per delivery format (flv,
 * hls, rts), a delay value, two boolean switches and an expiry object. Every member is a bare
 * getter or setter, and toString joins the nested objects' own toString output into one line.
 */
package com.gensee.cloudsdk.http.bean.login.pullstream;

public class PullStreamUrl {
    /**
     * Defaults to 0; its unit is not fixed by this class.
     */
    private int live_time_delay;
    /**
     * Each of the three format fields is null until set, and the getters return the reference
     * itself, so callers must null-check before reading from it.
     */
    private StreamData flv;
    private StreamData hls;
    private StreamData rts;
    private boolean watchurlauth;
    private boolean is_llhls;
    private StreamExpiretime streamExpiretime;

    public void setLive_time_delay(int live_time_delay) {
        this.live_time_delay = live_time_delay;
    }

    public int getLive_time_delay() {
        return live_time_delay;
    }

    public void setFlv(StreamData flv) {
        this.flv = flv;
    }
    
    public StreamData getFlv() {
        return flv;
    }

    public void setHls(StreamData hls) {
        this.hls = hls;
    }
    
    public StreamData getHls() {
        return hls;
    }

    public void setRts(StreamData rts) {
        this.rts = rts;
    }
    
    public StreamData getRts() {
        return rts;
    }

    public void setWatchurlauth(boolean watchurlauth) {
        this.watchurlauth = watchurlauth;
    }
    
    public boolean getWatchurlauth() {
        return watchurlauth;
    }

    public void setStreamExpiretime(StreamExpiretime streamExpiretime) {
        this.streamExpiretime = streamExpiretime;
    }
    
    public StreamExpiretime getStreamExpiretime() {
        return streamExpiretime;
    }

    public boolean isIs_llhls() {
        return is_llhls;
    }

    public void setIs_llhls(boolean is_llhls) {
        this.is_llhls = is_llhls;
    }

    /**
     * A null nested field prints as the word null through string concatenation, so this never
     * throws on an unset format.
     */
    @Override
    public String toString() {
        return "StreamData{" +
                "live_time_delay=" + live_time_delay +
                ", flv=" + flv +
                ", hls=" + hls +
                ", rts=" + rts +
                ", watchurlauth=" + watchurlauth +
                ", expiretime=" + streamExpiretime +
                '}';
    }
}
