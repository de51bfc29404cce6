/*
 * Plain holder for an app version's integer code, display label and download URL. toString prints
 * all three fields, with the two strings quoted.
 */
package cn.com.belvetor.engineer.model;

public class AppVersionEntity {

    //version code
    public int code;
    //version label
    public String label;
    //download url
    public String url;

    @Override
    public String toString() {
        return "AppVersionEntity{" +
                "code=" + code +
                ", label='" + label + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
