/*
 * Holds five optional String entries for one stream format (ld, hd, ud, original and audio), with
 * accessors that store and return each value unchanged and a toString that prints them.
 */
package com.gensee.cloudsdk.http.bean.login.pullstream;

public class StreamData {
    /**
     * All five fields start as null and no setter rejects null, so readers must handle it.
     */
    private String ld;
    private String hd;

    private String ud;
    private String original;

    private String audio;

    public void setLd(String ld) {
        this.ld = ld;
    }
    
    public String getLd() {
        return ld;
    }

    public void setHd(String hd) {
        this.hd = hd;
    }
    
    public String getHd() {
        return hd;
    }

    public void setUd(String ud) {
        this.ud = ud;
    }
    
    public String getUd() {
        return ud;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getAudio() {
        return audio;
    }

    /**
     * Each value is wrapped in single quotes, so a null field shows as 'null' rather than breaking
     * the output.
     */
    @Override
    public String toString() {
        return "StreamData{" +
                "ld='" + ld + '\'' +
                ", hd='" + hd + '\'' +
                ", ud='" + ud + '\'' +
                ", audio='" + audio + '\'' +
                '}';
    }
}
