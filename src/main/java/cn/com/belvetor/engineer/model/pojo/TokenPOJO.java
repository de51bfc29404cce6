/*
 * Pairs a token string with its expiry time, both kept as strings.
 */
package cn.com.belvetor.engineer.model.pojo;

public class TokenPOJO {
    public String token;
    public String expireAt;
}
