/*
 * Holds one history entry's index, type, order id and end time as strings, set once by the
 * constructor and only read back through getters, with no parsing.
 */
package com.dormevik.stock.Items;

public class History_Item {

    String idx;
    String type;
    String orderId;
    String endTime;

    public History_Item(String idx, String type, String orderId, String endTime) {
        this.idx = idx;
        this.type = type;
        this.orderId = orderId;
        this.endTime = endTime;
    }

    public String getIdx() {
        return idx;
    }

    public String getType() {
        return type;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getEndTime() {
        return endTime;
    }

}
