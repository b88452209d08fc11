package com.dormevik.stock.Items;

public class History_Item {

    String idx;
    String type;
    String oderId;
    String endTime;

    /**
     * The title argument is stored as type, and endDate as endTime.
     */
    public History_Item(String idx, String title, String oderId, String endDate) {
        this.idx = idx;
        this.type = title;
        this.oderId = oderId;
        this.endTime = endDate;
    }

    public String getIdx() {
        return idx;
    }

    public String getType() {
        return type;
    }

    public String getOderId() {
        return oderId;
    }

    public String getEndTime() {
        return endTime;
    }

}
