/*
 * Static format checks for a phone number and a six-digit code; both return false for null.
 */
package cn.com.belvetor.engineer.utils;

public class RegularHelper {

    /**
     * 大陆手机号码：1开头的11位数字
     */
    public static boolean verifyPhone(String phone) {
        // matches() must cover the whole string. 13800138000 passes, 23800138000 fails on its
        // first digit, and a 12-digit number fails on length.
        return phone != null && phone.matches("1\\d{10}");
    }

    /**
     * 6位数字验证码
     */
    public static boolean verifyCode(String code) {
        return code != null && code.matches("\\d{6}");
    }
}
