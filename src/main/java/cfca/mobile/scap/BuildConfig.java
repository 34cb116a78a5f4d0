package cfca.mobile.scap;

/**
 * 变量设置
 */
public final class BuildConfig {
    /**
     * 包名
     */
    public static final String LIBRARY_PACKAGE_NAME = "cfca.mobile.scap";

    /**
     * 是否为调试模式
     */
    public static final boolean DEBUG = false;

    /**
     * 获取打包版本，判断当前为release版本还是debug版本
     */
    public static final String BUILD_TYPE = "release";
}
