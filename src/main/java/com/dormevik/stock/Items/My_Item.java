package com.dormevik.stock.Items;

/**
 * One row of the my page list. type picks the row form in MyAdapter: 1 title, 2 switch, 3 detail,
 * 4 plain, 5 arrow.
 */
public class My_Item {
    int idx;
    int type;
    String title;
    String desc;
    String detail;

    public My_Item(int idx, int type, String title, String desc, String detail) {
        this.idx = idx;
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.detail = detail;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
