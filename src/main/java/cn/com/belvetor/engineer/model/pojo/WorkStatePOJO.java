/*
 * Holds the on-duty flag and a position whose coordinates are strings here, unlike the doubles in
 * OrderPOJO.
 */
package cn.com.belvetor.engineer.model.pojo;

public class WorkStatePOJO {
    public boolean onDuty;
    public String lng;
    public String lat;
}
