/*
 * Describes one repair item: content, category code and label, price held as a string, and a
 * count.
 */
package cn.com.belvetor.engineer.model.pojo;

public class RepairPOJO {
    public String itemId;
    public String content;
    public int categoryCode;
    public String price;
    public int count;
    public String categoryLabel;
}
