/*
 * Carries host-side display settings: a default layout number, three boolean switches and three
 * strings for the login page and skin. Each property has a plain getter and setter with no
 * validation, and toString lists all seven fields on one line.
 */
package com.gensee.cloudsdk.http.bean.setting;

public class HostSetting {
    /**
     * Layout code with no range check here; a new instance holds 0.
     */
    private int hostDefaultLayout;
    /**
     * The three boolean switches start false, so an instance nobody has filled reports false for
     * each.
     */
    private boolean hostUsersShow;
    private boolean hostUsersDuration;

    private boolean videoWall;

    /**
     * These three strings stay null until set, so callers must handle null before using them.
     */
    private String loginPageLogo;
    private String loginPageBackground;
    private String skin;

    public void setHostDefaultLayout(int hostDefaultLayout) {
        this.hostDefaultLayout = hostDefaultLayout;
    }
    
    public int getHostDefaultLayout() {
        return hostDefaultLayout;
    }

    public void setHostUsersShow(boolean hostUsersShow) {
        this.hostUsersShow = hostUsersShow;
    }
    
    public boolean getHostUsersShow() {
        return hostUsersShow;
    }

    public void setHostUsersDuration(boolean hostUsersDuration) {
        this.hostUsersDuration = hostUsersDuration;
    }
    
    public boolean getHostUsersDuration() {
        return hostUsersDuration;
    }

    public void setLoginPageLogo(String loginPageLogo) {
        this.loginPageLogo = loginPageLogo;
    }
    
    public String getLoginPageLogo() {
        return loginPageLogo;
    }

    public void setLoginPageBackground(String loginPageBackground) {
        this.loginPageBackground = loginPageBackground;
    }
    
    public String getLoginPageBackground() {
        return loginPageBackground;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }
    
    public String getSkin() {
        return skin;
    }

    public void setVideoWall(boolean videoWall) {
        this.videoWall = videoWall;
    }

    public boolean getVideoWall() {
        return videoWall;
    }

    /**
     * Strings are quoted and the others printed bare, e.g. a skin of dark prints as skin='dark'
     * while videoWall prints as videoWall=false.
     */
    @Override
    public String toString() {
        return "HostSetting{" +
                "hostDefaultLayout=" + hostDefaultLayout +
                ", hostUsersShow=" + hostUsersShow +
                ", hostUsersDuration=" + hostUsersDuration +
                ", loginPageLogo='" + loginPageLogo + '\'' +
                ", loginPageBackground='" + loginPageBackground + '\'' +
                ", skin='" + skin + '\'' +
                ", videoWall=" + videoWall +
                '}';
    }
}
