package cn.dranora.saas.alphasaas;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.dranora.saas.alphasaas";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 64;
    public static final String VERSION_NAME = "34.4";
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
