/*
 * A checked exception whose long code, fixed at construction, is what callers and tests match on
 * instead of the message.
 */
package cfca.mobile.exception;

/**
 * 带错误码的异常
 */
public class CodeException extends Exception {
    /**
     * 错误码，参考CFCAPublicConstant中的SCAP_*错误码
     */
    private final long code;

    public CodeException(long code, String msg) {
        super(msg);
        this.code = code;
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public long getCode() {
        return code;
    }
}
