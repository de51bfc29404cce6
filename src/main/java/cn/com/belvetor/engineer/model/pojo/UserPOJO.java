/*
 * Carries an engineer's profile: id, job number, contact details, address, city and province
 * codes, city name and display fields.
 */
package cn.com.belvetor.engineer.model.pojo;

public class UserPOJO {
    public long engineerId;
    public String address;
    public String avatar;
    public String cityCode;
    public String cityName;
    public String gender;
    public String jobNumber;
    public String mobileNumber;
    public String nickname;
    public String provinceCode;
    public String signature;
}
