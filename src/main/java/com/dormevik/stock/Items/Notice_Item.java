/*
 * Holds one notice's index, category, subject and registration date as strings, set once by the
 * constructor and only read back through getters.
 */
package com.dormevik.stock.Items;

public class Notice_Item {

    String idx;
    String category;
    String subject;
    String reg_ymd;

    public Notice_Item(String idx, String category, String subject, String reg_ymd) {
        this.idx = idx;
        this.category = category;
        this.subject = subject;
        this.reg_ymd = reg_ymd;
    }

    public String getIdx() {
        return idx;
    }

    public String getCategory() {
        return category;
    }

    public String getSubject() {
        return subject;
    }

    public String getReg_ymd() {
        return reg_ymd;
    }

}
