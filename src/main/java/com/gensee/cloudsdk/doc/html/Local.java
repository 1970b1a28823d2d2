/*
 * Holds four independent boolean flags, each read and written only through its own getter and
 * setter; all start false by Java default, and nothing here links them or checks the values passed
 * in.
 */
package com.gensee.cloudsdk.doc.html;

public class Local {
    private  boolean  brush;
    private  boolean clear;
    private  boolean page;
    private  boolean eraser;

    public boolean isBrush() {
        return brush;
    }

    public void setBrush(boolean brush) {
        this.brush = brush;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public boolean isPage() {
        return page;
    }

    public void setPage(boolean page) {
        this.page = page;
    }

    public boolean isEraser() {
        return eraser;
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }
}
