/*
 * Plain holder of a finished trip's totals: fare, duration and distance. getTimeAsString formats
 * the duration with DateTimeUtils.formatTimeSpan, the formatter the polling service applies to
 * seconds.
 */
package ru.zenrenix.tmtaxicaller.id0811;

public class OrderStatistics {

    private double mTax;
    private int mTime;
    private int mDistance;

    public double getTax() {
        return mTax;
    }

    public void setTax(double tax) {
        this.mTax = tax;
    }

    public int getTime() {
        return mTime;
    }

    public String getTimeAsString() {
        return DateTimeUtils.formatTimeSpan(getTime());
    }

    public void setTime(int time) {
        this.mTime = time;
    }

    public int getDistance() {
        return mDistance;
    }

    public void setDistance(int distance) {
        this.mDistance = distance;
    }
}
