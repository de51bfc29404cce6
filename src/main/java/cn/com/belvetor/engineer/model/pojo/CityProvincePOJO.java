/*
 * Plain data holder for a code and its display name, with public fields only.
 */
package cn.com.belvetor.engineer.model.pojo;

public class CityProvincePOJO {
    public String code;
    public String name;
}
