/*
 * Holds a task's time window as begin and end epoch milliseconds, with day-of-week repeat bits and
 * a repeat count alongside. The static now() builds a window that starts at the current moment.
 */
package com.ralvivo.kidneystone.data;

import java.util.Calendar;
import java.util.Date;

/**
 * 任务的重复和计划
 */
@SuppressWarnings("unused")
public class TaskSchedule {
    /**
     * 当天开始时间
     */
    public Date start_in_day;

    /**
     * 持续时间
     */
    public int duration;
    /**
     * 每周号
     * bit1: 周日
     * bit2: 周一
     * ...
     * bit8: 最大七天
     */
    public int repeat_day_bits = 0;
    /**
     * 重复次数
     * -1  无限
     */
    public int repeat_times;
    public long begin_time;
    public long end_time;

    /**
     * 开始时间
     */
    public long getBeginTime() {
        return begin_time;
    }

    /**
     * 结束时间
     */
    public long getEndTime() {
        return end_time;
    }

    /**
     * 创建日程
     *
     * @param field  日历属性
     * @param amount 增加量
     */
    static public
    TaskSchedule now(int field, int amount) {
        // Uses the default time zone and locale. The field is a Calendar constant: for example,
        // DAY_OF_MONTH with 7 puts the end one week after the begin time. A negative amount puts
        // the end before the begin.
        Calendar cal = Calendar.getInstance();
        long beginTime = cal.getTimeInMillis();
        cal.add(field, amount);
        long endTime = cal.getTimeInMillis();
        return new TaskSchedule(beginTime, endTime);
    }

    /**
     * The values are stored as given; begin is not checked against end.
     */
    public TaskSchedule(long begin, long end) {
        begin_time = begin;
        end_time = end;
    }
}
