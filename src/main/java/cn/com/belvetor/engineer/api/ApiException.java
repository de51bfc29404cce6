package cn.com.belvetor.engineer.api;

/**
 * A failed call to the fix service: the service's own code and message, or 99999 when it can't be
 * reached. The message is never empty, since screens take an empty message for success.
 */
public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message) {
        // A null or empty message becomes, for code 1002, 请求失败(1002), so screens never take a
        // failure for success.
        super(message == null || message.isEmpty() ? "请求失败(" + code + ")" : message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
