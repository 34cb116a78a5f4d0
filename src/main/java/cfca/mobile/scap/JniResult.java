/*
 * An immutable pair of an int error code and a typed result, kept by DoNotStrip so native code can
 * build it through this constructor.
 */
package cfca.mobile.scap;

import cfca.mobile.scap.annotation.DoNotStrip;

/**
 * native方法的返回结果：错误码为0时带有结果
 */
@DoNotStrip
class JniResult<T> {
    private final int errorCode;
    private final T result;

    @DoNotStrip
    JniResult(int errorCode, T result) {
        this.errorCode = errorCode;
        this.result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public T getResult() {
        return result;
    }
}
