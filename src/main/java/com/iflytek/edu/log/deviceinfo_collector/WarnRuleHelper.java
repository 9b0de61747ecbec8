/*
 * Checks device-info samples against a WarnRule set through setStrategy and, when the rule holds,
 * logs and broadcasts an intent that carries the rule; until a rule is set, addNewData does
 * nothing. Calc type 0 tests each raw string on its own. Calc type 1 keeps a sliding window of
 * parsed floats and checks either the window average or how many samples match. Calc type 2 splits
 * its window into cycleTimes cycles and warns only when every cycle matches. dataList persists
 * between calls and is trimmed from the front on each numeric sample.
 */
package com.iflytek.edu.log.deviceinfo_collector;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.deviceinfo_collector.beans.DataWithTime;
import com.iflytek.edu.log.deviceinfo_collector.beans.WarnRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

/**
 * 设备信息告警规则判定
 */
public class WarnRuleHelper {

    private static final String TAG = "WarnRuleHelper";

    private final Context context;
    /**
     * Samples in arrival order; because their times come from a monotonic clock, the list is also
     * sorted by time, which the front-only trimming below relies on.
     */
    private final List<DataWithTime> dataList = new ArrayList<>();
    /**
     * Null until setStrategy is called; replacing it does not clear dataList, so samples gathered
     * under the old rule stay in the window.
     */
    private WarnRule rule;

    public WarnRuleHelper(Context context) {
        this.context = context;
    }

    public void addNewData(String data) {
        if (rule == null) return;

        // elapsedRealtime counts from boot and does not jump when the wall clock is changed, so
        // window boundaries stay consistent.
        long time = SystemClock.elapsedRealtime();

        // 非分析
        if (rule.getStrategy().getCalcType() == 0) {
            // Non-analysed rules use the String overload, so the raw value is compared as text or
            // JSON and never parsed as a number.
            boolean match = matchRule(data);
            if (match) {
                warn();
            }
        }

        // 时间段内分析
        else if (rule.getStrategy().getCalcType() == 1) {
            try {
                // A non-numeric sample throws here, before it is added, so it is dropped and no
                // check runs for this call.
                float floatData = Float.parseFloat(data);
                dataList.add(new DataWithTime(floatData, time));

                // For example, timeNum 5 with timeUnit 2 gives 5 × 60000 = 300000 ms. An unknown
                // unit gives 0, which leaves only samples stamped with the current millisecond.
                long calcTimeSpan = rule.getStrategy().getTimeNum()
                    * getTimeMillis(rule.getStrategy().getTimeUnit());
                long startTime = time - calcTimeSpan;
                // 移除超出时间的数据
                ListIterator<DataWithTime> iterator = dataList.listIterator();
                // The oldest samples sit at the front, so the loop can stop at the first sample
                // inside the window.
                while (iterator.hasNext()) {
                    DataWithTime dataWithTime = iterator.next();
                    if (dataWithTime.getTime() < startTime) {
                        iterator.remove();
                    } else {
                        // 如果当前items的时间戳在startTime之后，跳出循环，因为后面的元素都不用删，小优化
                        break;
                    }
                }

                // 整个时间段内平均值满足判定条件，预警
                if (rule.getStrategy().getNumType() == 1) {
                    float sum = 0.f;
                    for (DataWithTime dataWithTime : dataList) {
                        sum += dataWithTime.getData();
                    }

                    if (!dataList.isEmpty()) {
                        float calcData = sum / dataList.size();
                        boolean match = matchRule(calcData);
                        if (match) {
                            warn();
                        }
                    }
                }
                // 时间段内满足预警条件的次数超过阈值，预警
                else if (rule.getStrategy().getNumType() == 2) {
                    int count = 0;
                    for (DataWithTime dataWithTime : dataList) {
                        boolean reach = matchRule(dataWithTime.getData());
                        if (reach) {
                            ++count;
                        }
                    }
                    // The test is strictly greater: with breakTimes 3, four matching samples in
                    // the window are needed.
                    if (count > rule.getStrategy().getBreakTimes()) {
                        warn();
                    }
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // 时间周期内满足指定次数条件，预警
        else if (rule.getStrategy().getCalcType() == 2) {
            try {
                float floatData = Float.parseFloat(data);
                dataList.add(new DataWithTime(floatData, time));

                // 每个周期的时间
                long everyCycleMillTime = rule.getStrategy().getCycleNum()
                    * getTimeMillis(rule.getStrategy().getCycleUnit());
                // 时间段起始时间
                long startTime = time - (rule.getStrategy().getCycleTimes() * everyCycleMillTime);

                // 移除超出时间的数据
                ListIterator<DataWithTime> iterator = dataList.listIterator();
                while (iterator.hasNext()) {
                    DataWithTime dataWithTime = iterator.next();
                    if (dataWithTime.getTime() < startTime) {
                        iterator.remove();
                    } else {
                        // 如果当前items的时间戳在startTime之后，跳出循环，因为后面的元素都不用删，小优化
                        break;
                    }
                }

                // Walks the samples in time order and scores a cycle's average when the cycle
                // number changes; it returns without warning as soon as a cycle is seen to be
                // empty or failing.
                if (rule.getStrategy().getNumType() == 1) {
                    float cycleSum = 0.f;
                    int cycleFirstIndex = 1;
                    int cycleCount = 0;
                    int totalCycleCount = 0;
                    for (int i = 0; i < dataList.size(); i++) {
                        DataWithTime dataWithTime = dataList.get(i);
                        int currentCycle = getCurrentCycle(startTime, everyCycleMillTime,
                            dataWithTime.getTime());
                        if (currentCycle != cycleFirstIndex) {
                            // Only possible for the first sample; it means that sample is not in
                            // cycle 1, so cycle 1 has no data.
                            if (cycleCount == 0) {
                                return;
                            }
                            // 是否满足阈值
                            boolean match = matchRule(cycleSum / cycleCount);
                            if (match) {
                                ++totalCycleCount;
                            }
                            cycleFirstIndex = currentCycle;
                            cycleCount = 0;
                            cycleSum = 0;
                        }
                        cycleSum += dataWithTime.getData();
                        ++cycleCount;
                        // If the cycle number runs ahead of the matched count plus one, an earlier
                        // cycle failed or had no samples. For example, cycle 1 matched and cycle 2
                        // is empty, so a sample in cycle 3 gives 3 > 2.
                        if (currentCycle > totalCycleCount + 1) {
                            return;
                        }
                    }
                    // Scores the last cycle, which the loop never closes.
                    if (cycleCount != 0) {
                        boolean match = matchRule(cycleSum / cycleCount);
                        if (match) {
                            ++totalCycleCount;
                        }
                    }
                    if (totalCycleCount == rule.getStrategy().getCycleTimes()) {
                        warn();
                    }
                } else if (rule.getStrategy().getNumType() == 2) {
                    // For samples left in the window, getCurrentCycle yields 1 to cycleTimes, so
                    // index stays within 0 to cycleTimes-1. Each cycle is counted once, however
                    // many of its samples match.
                    boolean[] cycleMatched = new boolean[rule.getStrategy().getCycleTimes()];
                    int matchCycle = 0;
                    for (int i = 0; i < dataList.size(); i++) {
                        DataWithTime dataWithTime = dataList.get(i);
                        int currentCycle = getCurrentCycle(startTime, everyCycleMillTime,
                            dataWithTime.getTime());
                        int index = currentCycle - 1;
                        if (!cycleMatched[index]) {
                            boolean match = matchRule(dataWithTime.getData());
                            if (match) {
                                cycleMatched[index] = true;
                                matchCycle++;
                            }
                        }
                    }
                    if (matchCycle == rule.getStrategy().getCycleTimes()) {
                        warn();
                    }
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receivers get the rule itself under the "data" extra, not the sample that triggered it.
     */
    private void warn() {
        EDULog.e(TAG, "触发告警: " + rule);
        Intent intent = new Intent();
        intent.setAction("com.iflytek.edu.log.deviceinfo.warnevent");
        intent.putExtra("data", rule);
        context.sendBroadcast(intent);
    }

    /**
     * Text comparisons: "contain" and "not_contain" parse the sample as a JSON collection and test
     * whether it holds the threshold string, "true" and "false" compare literally, and "yes" and
     * "not" compare with the threshold. Any other rel, including numeric ones such as "gt",
     * returns false.
     */
    private boolean matchRule(String data) {
        EDULog.d(TAG, "matchRule: " + data);
        switch (rule.getStrategy().getRel()) {
            case "contain":
                HashSet containSet = EDUJsonUtil.jsonStringToObject(data, HashSet.class);
                return containSet.contains(rule.getStrategy().getThreshold());
            case "not_contain":
                HashSet notContainSet = EDUJsonUtil.jsonStringToObject(data, HashSet.class);
                return !notContainSet.contains(rule.getStrategy().getThreshold());
            case "true":
                return data.equals("true");
            case "false":
                return data.equals("false");
            case "yes":
                return data.equals(rule.getStrategy().getThreshold());
            case "not":
                return !data.equals(rule.getStrategy().getThreshold());
            default:
                EDULog.d(TAG, "unknown rule: " + rule.getStrategy().getRel());
                break;
        }
        return false;
    }

    private boolean matchRule(float data) {
        EDULog.d(TAG, "matchRule: " + data);
        try {
            // The threshold is parsed on every call; if it is not numeric, the method returns
            // false.
            float threshold = Float.parseFloat(rule.getStrategy().getThreshold());

            switch (rule.getStrategy().getRel()) {
                case "gt":
                    return data > threshold;
                case "ge":
                    return data >= threshold;
                case "le":
                    return data <= threshold;
                case "lt":
                    return data < threshold;
                default:
                    EDULog.d(TAG, "unknown rule: " + rule.getStrategy().getRel());
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @return [1,該次事件發生在第幾個周期].
     */
    private int getCurrentCycle(long start, long everyCycleTime, long targetTime) {
        // With start 0 and a 10000 ms cycle, target 25000 gives ceil(2.5) = 3 and target 10000
        // gives 1. A target exactly at start gives 0, which the next line maps to cycle 1.
        int index = (int) Math.ceil((targetTime - start) * 1.0 / everyCycleTime);
        return index == 0 ? 1 : index;
    }

    /**
     * @param timeUnit 时间单位：1秒，2分，3时，4天
     * @return 毫秒数
     */
    private long getTimeMillis(int timeUnit) {
        // Each unit builds on the one below it: unit 3 gives 1000 × 60 × 60 = 3600000 ms and unit
        // 4 gives 86400000 ms. Any other value gives 0.
        switch (timeUnit) {
            case 1:
                return 1000;
            case 2:
            case 3:
                return getTimeMillis(timeUnit - 1) * 60;
            case 4:
                return getTimeMillis(timeUnit - 1) * 24;
            default:
                return 0;
        }
    }

    public void setStrategy(WarnRule rule) {
        this.rule = rule;
    }

}
