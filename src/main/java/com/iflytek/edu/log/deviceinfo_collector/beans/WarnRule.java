/*
 * Carries one Strategy describing how a device metric is judged against a threshold. The fields
 * have getters only, and both classes are Serializable. Each class prints all of its fields in
 * toString for logging.
 */
package com.iflytek.edu.log.deviceinfo_collector.beans;

import java.io.Serializable;

/**
 * 设备信息告警规则（由下发的 JSON 解析），命中时作为广播的 "data" 发出
 */
public class WarnRule implements Serializable {
    /**
     * Only field; toString prints it through Strategy.toString, or as null when it is absent.
     */
    private Strategy strategy;

    public Strategy getStrategy() {
        return strategy;
    }

    @Override
    public String toString() {
        return "WarnRule{strategy=" + strategy + '}';
    }

    /**
     * 判定策略
     */
    public static class Strategy implements Serializable {
        /**
         * 0：单次判定；1：时间段内判定；2：按周期判定
         */
        private int calcType;
        /**
         * 时间段长度与单位（1秒，2分，3时，4天），calcType 为 1 时用
         */
        private long timeNum;
        /**
         * Unit code for timeNum; for example, timeNum 5 with timeUnit 2 describes a five-minute
         * window.
         */
        private int timeUnit;
        /**
         * 1：平均值判定；2：命中次数判定
         */
        private int numType;
        /**
         * 时间段内命中次数须超过该值
         */
        private int breakTimes;
        /**
         * 每个周期的长度与单位，以及周期个数，calcType 为 2 时用
         */
        private long cycleNum;
        private int cycleUnit;
        /**
         * Number of cycles, each cycleNum long, that the judgment spans when calcType is 2.
         */
        private int cycleTimes;
        /**
         * 比较关系：gt、ge、le、lt、contain、not_contain、true、false、yes、not
         */
        private String rel;
        /**
         * Kept as a String so one field serves both the numeric relations (gt, ge, le, lt) and the
         * text or flag relations (contain, not_contain, true, false, yes, not).
         */
        private String threshold;

        public int getCalcType() {
            return calcType;
        }

        public long getTimeNum() {
            return timeNum;
        }

        public int getTimeUnit() {
            return timeUnit;
        }

        public int getNumType() {
            return numType;
        }

        public int getBreakTimes() {
            return breakTimes;
        }

        public long getCycleNum() {
            return cycleNum;
        }

        public int getCycleUnit() {
            return cycleUnit;
        }

        public int getCycleTimes() {
            return cycleTimes;
        }

        public String getRel() {
            return rel;
        }

        public String getThreshold() {
            return threshold;
        }

        @Override
        public String toString() {
            return "Strategy{calcType=" + calcType + ", timeNum=" + timeNum + ", timeUnit=" + timeUnit
                    + ", numType=" + numType + ", breakTimes=" + breakTimes + ", cycleNum=" + cycleNum
                    + ", cycleUnit=" + cycleUnit + ", cycleTimes=" + cycleTimes + ", rel='" + rel
                    + "', threshold='" + threshold + "'}";
        }
    }
}
