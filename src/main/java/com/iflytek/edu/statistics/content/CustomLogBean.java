/*
 * Carries one custom event log record: the LogBaseBean fields plus a product line, a module id, an
 * event id and a free-form extension string.
 */
package com.iflytek.edu.statistics.content;

public class CustomLogBean extends LogBaseBean {
    private String prdId;        //产品线
    private String modId;        //模块ID
    private String evtId;        //事件ID
    private String extData;        //扩展参数

    /**
     * Named productId, but backed by the prdId field.
     */
    public String getProductId() {
        return prdId;
    }

    public void setProductId(String productId) {
        this.prdId = productId;
    }

    public String getModId() {
        return modId;
    }

    public void setModId(String modId) {
        this.modId = modId;
    }

    public String getEvtId() {
        return evtId;
    }

    public void setEvtId(String evtId) {
        this.evtId = evtId;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }
}
