/*
 * Carries one order comment: client, order and engineer ids, a star rating, the text and its
 * creation time.
 */
package cn.com.belvetor.engineer.model.pojo;

public class CommentPOJO {
    public long clientId;
    public String orderId;
    public long engineerId;
    public int star;
    public String content;
    public String createTime;
}
