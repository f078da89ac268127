/*
 * Date helpers for yyyy-MM-dd strings. IsToday parses one through a per-thread formatter and
 * compares it with the current day, and getDateToString formats a timestamp given in seconds.
 */
package com.pridelix.schoolbus.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUitls {

    /**
     * SimpleDateFormat keeps parse state, so each thread gets its own copy, created lazily by
     * getDateFormat.
     */
    private static ThreadLocal<SimpleDateFormat> DateLocal = new ThreadLocal<SimpleDateFormat>();

    /**
     * 判断是否是今天
     * @param msg yyyy-MM-dd 格式的日期
     * @return 是否是今天
     * @throws ParseException
     */
    public static boolean IsToday(String msg) throws ParseException {
        Calendar pre = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        Date date = new Date(System.currentTimeMillis());
        today.setTime(date);
        pre.setTime(getDateFormat().parse(msg));
        // Same year plus same day of year means the same date. Different years return false even
        // when the day numbers match.
        boolean isYearSame = pre.get(Calendar.YEAR) == today.get(Calendar.YEAR);//isYearSame是否是同一年
        if (isYearSame) {
            int preDayOfYear = pre.get(Calendar.DAY_OF_YEAR);//DAY_OF_YEAR 返回当前年份的第几天1-366
            int todayOfYear = today.get(Calendar.DAY_OF_YEAR);
            return todayOfYear - preDayOfYear == 0;//是否是同一天
        }
        return false;
    }

    public static SimpleDateFormat getDateFormat() {
        if (null == DateLocal.get()) {
            DateLocal.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return DateLocal.get();
    }
    public static String getDateToString(String time) {
        long lcc = Long.valueOf(time);

        // The input counts seconds, so "86400" becomes 86400000 ms and prints as 1970-01-02 when
        // the default zone is UTC. A non-numeric string throws NumberFormatException.
        Date date = new Date(lcc * 1000);
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd");
        String times = sdr.format(date);
        return times;
    }

}
