/*
 * Holds nine boolean toolbar switches that all start true and are each read and written through a
 * plain getter and setter. The one method that changes several switches together is setShare, so
 * the state seen later depends on whether setShare ran before or after the individual setters.
 */
package com.gensee.cloudsdk.doc.html;

public class ToolBar {
    /**
     * All nine flags default to true, so a new instance has every switch on until a setter or
     * setShare turns one off.
     */
    private  boolean  brush = true;   //笔刷
    private  boolean thumbs = true;  //缩略图
    private  boolean docList = true; //文档列表
    private  boolean  more = true;  //更多
    private  boolean docFollow = true;  //是否跟随 控制 课件翻页
    private  boolean setPageTurning = true;  //是否允许学员 自己翻页
    private  boolean setAnnotation = true;  //是否 允许笔刷
    private  boolean page = true;  //翻页
    private  boolean pageNum = true;  //页码

    public boolean isBrush() {
        return brush;
    }

    public void setBrush(boolean brush) {
        this.brush = brush;
    }

    public boolean isThumbs() {
        return thumbs;
    }

    public void setThumbs(boolean thumbs) {
        this.thumbs = thumbs;
    }

    public boolean isDocList() {
        return docList;
    }

    public void setDocList(boolean docList) {
        this.docList = docList;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public boolean isDocFollow() {
        return docFollow;
    }

    public void setDocFollow(boolean docFollow) {
        this.docFollow = docFollow;
    }

    public boolean isSetPageTurning() {
        return setPageTurning;
    }

    public void setSetPageTurning(boolean setPageTurning) {
        this.setPageTurning = setPageTurning;
    }

    public boolean isSetAnnotation() {
        return setAnnotation;
    }

    public void setSetAnnotation(boolean setAnnotation) {
        this.setAnnotation = setAnnotation;
    }

    public boolean isPage() {
        return page;
    }

    public void setPage(boolean page) {
        this.page = page;
    }

    public boolean isPageNum() {
        return pageNum;
    }

    public void setPageNum(boolean pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * Only brush and setAnnotation follow the argument (set to its negation); thumbs,
     * setPageTurning and docFollow are forced false either way, and docList, more, page and
     * pageNum are untouched. Example: setShare(true) leaves brush=false, setAnnotation=false;
     * setShare(false) sets both true, but thumbs, setPageTurning and docFollow still end up false,
     * so calling it with false does not restore the defaults.
     */
    public void setShare(boolean share){
        setBrush(!share);
        setThumbs(false);
        setSetPageTurning(false);
        setSetAnnotation(!share);
        setDocFollow(false);
    }
}
