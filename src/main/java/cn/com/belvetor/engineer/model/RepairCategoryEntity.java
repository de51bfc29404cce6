/*
 * Models a repair category as a numeric code, a label and a price. Two static helpers work on a
 * list of categories: one turns it into label-only maps, and one finds a category's index by its
 * code.
 */
package cn.com.belvetor.engineer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepairCategoryEntity {
    public int code;
    public String label;
    public String price;

    /**
     * Builds one map per entity, in list order, holding only the "label" key, so code and price
     * are left out. It returns null for null or empty input.
     */
    public static List<Map<String, String>> fromList(List<RepairCategoryEntity> entityList) {
        List<Map<String, String>> resultList = null;
        if (entityList == null || entityList.size() == 0) {
            resultList = null;
        } else {
            resultList = new ArrayList<Map<String, String>>();
            for (RepairCategoryEntity repairCategoryEntity : entityList) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("label", repairCategoryEntity.label);
                resultList.add(map);
            }
        }
        return resultList;
    }

    /**
     * Scans from the start and returns the index of the first entity whose code matches, or -1 if
     * none does. With codes [5, 7, 7] and code 7 it returns 1. entityList must not be null.
     */
    public static int getPositionByCode(List<RepairCategoryEntity> entityList, int code) {
        int position = -1;
        int listSize = entityList.size();
        for (int i = 0; i < listSize; i++) {
            RepairCategoryEntity repairCategoryEntity = entityList.get(i);
            if (code == repairCategoryEntity.code) {
                return i;
            }
        }
        return position;
    }
}
