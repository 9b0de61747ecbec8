/*
 * Carries one active-module log record: the LogBaseBean fields shared by every record, plus a
 * product-line id and a module name.
 */
package com.iflytek.edu.statistics.content;

public class ActiveLogBean extends LogBaseBean{
    private String prdId;       //产品线
    private String modName;     //模块名

    /**
     * These accessors are named productId but read and write the prdId field.
     */
    public String getProductId() {
        return prdId;
    }

    public void setProductId(String productId) {
        this.prdId = productId;
    }

    public String getModName() {
        return modName;
    }

    public void setModName(String modName) {
        this.modName = modName;
    }
}
