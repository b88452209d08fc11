/*
 * Holds one main-list entry's index, category, subject and upload file as strings set by the
 * constructor; only the index can be changed afterwards.
 */
package com.dormevik.stock.Items;

public class Main_Item {
    /**
     * Fields are package-private, so other classes in this package can read them without the
     * getters.
     */
    String idx;
    String category;
    String subject;
    String upfile;

    public Main_Item(String idx, String category, String subject, String upfile) {
        this.idx = idx;
        this.category = category;
        this.subject = subject;
        this.upfile = upfile;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getCategory() {
        return category;
    }

    public String getUpfile() {
        return upfile;
    }

    public String getSubject() {
        return subject;
    }

}
