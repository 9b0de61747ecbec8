/*
 * Gson-mapped description of one scene from the config: its id, its name, an acquisition interval,
 * an expiry value and a list of service ids. The interval and expiry are kept as strings, and
 * SceneWork parses them as longs. Scenes order by comparing their ids as strings.
 */
package com.iflytek.edu.apm.scenecollect.configparse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Scene implements Comparable<Scene> {
    @SerializedName("sceneId")
    private String sceneId;
    @SerializedName("sceneName")
    private String sceneName;
    /**
     * Arrives as a string; SceneWork parses it with Long.parseLong as the collection interval.
     */
    @SerializedName("acquisition")
    private String acquisition;
    @SerializedName("serviceList")
    private List<ServiceList> serviceList;
    @SerializedName("sceneExpireTime")
    private String sceneExpireTime;

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }


    public String getAcquisition() {
        return acquisition;
    }

    public void setAcquisition(String acquisition) {
        this.acquisition = acquisition;
    }

    public List<ServiceList> getServiceList() {
        return serviceList;
    }

    public void setServiceList(List<ServiceList> serviceList) {
        this.serviceList = serviceList;
    }

    public String getSceneExpireTime() {
        return sceneExpireTime;
    }

    public void setSceneExpireTime(String sceneExpireTime) {
        this.sceneExpireTime = sceneExpireTime;
    }

    /**
     * Leaves out sceneName and sceneExpireTime.
     */
    @Override
    public String toString() {
        return "Scene{" +
                "sceneId='" + sceneId + '\'' +
                ", acquisition='" + acquisition + '\'' +
                ", serviceList=" + serviceList +
                '}';
    }

    @Override
    public int compareTo(Scene o) {
        // Lexicographic string order, so "10" sorts before "9"; a null id on either side throws
        // NullPointerException.
        return sceneId.compareTo(o.getSceneId());
    }


    /**
     * Each entry carries a single serviceId, despite the plural class name.
     */
    public static class ServiceList {
        @SerializedName("serviceId")
        private String serviceId;

        @Override
        public String toString() {
            return "ServiceList{" +
                    "serviceId='" + serviceId + '\'' +
                    '}';
        }

        public String getServiceId() {
            return serviceId;
        }

        public void setServiceId(String serviceId) {
            this.serviceId = serviceId;
        }
    }

}
