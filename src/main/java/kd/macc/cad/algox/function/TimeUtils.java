/*
 * Supplies a fixed far-future expiry date, 2999-12-31 at local midnight, for records that have no
 * end date.
 */
package kd.macc.cad.algox.function;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 时间工具
 */
public class TimeUtils {

    /**
     * 默认失效日期：2999-12-31，没有截止日期的数据使用
     */
    public static Date getDeFaultExpDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}
