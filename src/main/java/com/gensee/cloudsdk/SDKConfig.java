/*
 * Holds process-wide static settings read elsewhere in the SDK, plus a banner string for the
 * build. The fields are public and non-final, so any caller can change them at runtime. The custom
 * doc toolbar flag is copied from the test flag once, when the class initializes, so later changes
 * to the test flag do not carry over to it.
 */
package com.gensee.cloudsdk;

public class SDKConfig {

    public static String YB_APP_ID = "cloud_webcast";

    /**
     * 测试
     */
    public static  Boolean isTest = false;
    /**
     * 自定义工具条
     */
    public static  Boolean isCustomDocToolBar = isTest;

    /**
     * 强制创建用户将thirdId 指定成唯一识别码
     */
    public static boolean forceFillThirdPartyId = false;

    /**
     * 直播活动开始时、结束后不显示文档白板画面
     */
    public static boolean isHideDocPageUI = false;

    /**
     * 是否禁止拖拽文档
     */
    public static boolean isDocForbidDrag = false;
    /**
     * 获取版本号。
     *
     * @return 版本号。
     */
    public static String getVersion() {
        return "";
    }

    /**
     * 获取SDK版本信息。
     *
     * @return SDK版本信息。
     */
    public static String getSDKVersionInfo() {
        // Builds a five-line boxed banner that starts and ends with a newline, with the version
        // placed inside the third line.
        return "\n|*****************************|" +
                "\n|*------ CloudLiveSDK  ------*|" +
                "\n|*-----  Version   " + getVersion() + "   ----*|" +
                "\n|*--anchor  guest Assistant--*|" +
                "\n|*****************************|\n";
    }

}
