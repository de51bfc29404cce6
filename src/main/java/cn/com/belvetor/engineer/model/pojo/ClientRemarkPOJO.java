/*
 * Wraps the text content of a client remark in one public field.
 */
package cn.com.belvetor.engineer.model.pojo;

public class ClientRemarkPOJO {
    public String content;
}
