package cfca.mobile.scap.annotation;

/**
 * 标记native代码访问的类和成员，混淆时不可删除或改名
 */
public @interface DoNotStrip {
}
