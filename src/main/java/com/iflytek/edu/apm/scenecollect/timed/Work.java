/*
 * Base for timed jobs run by TimerManager: subclasses supply doWork and updateParam. The base
 * holds the scheduling settings (key, initial delay, repeat interval), a stop flag and the
 * parameter passed to doWork. setStop(false) stamps the wall-clock start time, which an expiry
 * listener compares with mSceneExpireTime.
 */
package com.iflytek.edu.apm.scenecollect.timed;

public abstract class Work<Param> {
    protected String mKey;
    protected long mDelay = 0l;
    /**
     * A value of 0 or less makes TimerManager run the work once and then free its key.
     */
    protected long mInterval = 0l;
    protected boolean isStop = false;

    protected long mStartTime = 0l; // 开始时间
    /**
     * -1 means no expiry, as the factory's listener treats it.
     */
    protected long mSceneExpireTime = -1l;

    protected Param param;
    protected ExpireTimeOut mListener;

    protected Work(Param param) {
        this.param = param;
    }

    /**
     * Do work.
     *
     * @param param the param
     */
    protected abstract void doWork(Param param);

    /**
     * Update param.
     *
     * @param param the param
     */
    protected abstract boolean updateParam(Param param);

    public void setExpireTimeOutListener(ExpireTimeOut listener) {
        mListener = listener;
    }

    public interface ExpireTimeOut {
        void timeout(Work work, long startTime, long sceneExpireTime);
    }

    protected void setParam(Param param) {
        this.param = param;
    }

    public Param getParam() {
        return param;
    }

    /**
     * Only starting records a new start time; stopping leaves mStartTime unchanged.
     */
    public void setStop(boolean stop) {
        if (!stop) {
            mStartTime = System.currentTimeMillis();
        }
        isStop = stop;
    }

    public String getKey() {
        return mKey;
    }

    public long getDelay() {
        return mDelay;
    }

    public long getInterval() {
        return mInterval;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setDelay(long delay) {
        mDelay = delay;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public boolean isStop() {
        return isStop;
    }

    @Override
    public String toString() {
        return "Work{" + "param=" + param + ", mKey='" + mKey + '\'' + ", mDelay=" + mDelay + ", mInterval=" + mInterval + ", isStop=" + isStop + '}';
    }
}
