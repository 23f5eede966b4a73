package com.norlarel.base.common.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's base library (not served by any registry): date arithmetic.
 */
public class DateAppendUtils {

    /**
     * 日期加上分钟数
     *
     * @param date    日期
     * @param minutes 分钟数
     * @return 新日期
     */
    public static Date addMinutes(Date date, int minutes) {
        return new Date(date.getTime() + TimeUnit.MINUTES.toMillis(minutes));
    }

}
