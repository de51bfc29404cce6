/*
 * Carries a client's profile: id, contact details, address, city and province codes, city name and
 * display fields.
 */
package cn.com.belvetor.engineer.model.pojo;

public class ClientPOJO {
    public long clientId;
    public String address;
    public String avatar;
    public String cityCode;
    public String cityName;
    public String gender;
    public String mobileNumber;
    public String nickname;
    public String provinceCode;
    public String signature;
}
