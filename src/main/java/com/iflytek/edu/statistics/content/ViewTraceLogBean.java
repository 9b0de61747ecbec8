/*
 * Page-view trace log record: LogBaseBean fields plus the visited page path and a unique id
 * generated for that visit.
 */
package com.iflytek.edu.statistics.content;

public class ViewTraceLogBean extends LogBaseBean {
    private String viewPath;    //页面访问路径
    private String viewUniId;    //页面唯一标识

    public String getViewUniId() {
        return viewUniId;
    }

    public void setViewUniId(String viewUniId) {
        this.viewUniId = viewUniId;
    }

    public String getViewPath() {
        return viewPath;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }
}
