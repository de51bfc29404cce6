/*
 * Fixes Joda's clock to a set instant to check the relative-time labels, the overdue-duration
 * labels and the month list. The @After returns the clock to system time so later tests see real
 * time. The second test checks that UserApi throws ApiException with the service's code and
 * message for a wrong password, and with code 99999 and error_message_99999 once the fixture
 * service is stopped.
 */
package cn.com.belvetor.engineer;

import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.utils.TimeHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class UtilRulesTest extends AppTestBase {

    @After
    public void releaseClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void timeAgoDurationsAndMonths() {
        DateTime now = new DateTime(2016, 1, 15, 12, 0);
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        // More than a year back gives a full year/month/day string, and 40 days back gives
        // month/day only. Smaller gaps are cut down to whole units: 3 days 5 hours gives 3 days, 2
        // h 10 min gives 2 hours, 5 min 30 s gives 5 minutes, and 40 s gives the just-now label.
        assertEquals("2015/01/10", TimeHelper.buildTimeAgo(now.minusYears(1).minusDays(5)));
        assertEquals("12/06", TimeHelper.buildTimeAgo(now.minusDays(40)));
        assertEquals("3天前", TimeHelper.buildTimeAgo(now.minusDays(3).minusHours(5)));
        // This case passes an ISO string, so the overload that parses text is checked too.
        assertEquals("2小时前", TimeHelper.buildTimeAgo(now.minusHours(2).minusMinutes(10).toString(ISODateTimeFormat.dateTime())));
        assertEquals("5分钟前", TimeHelper.buildTimeAgo(now.minusMinutes(5).minusSeconds(30)));
        assertEquals("刚刚", TimeHelper.buildTimeAgo(now.minusSeconds(40)));

        // Hours keep counting past 24 instead of turning into days: 26 h 30 min. Seconds are
        // dropped, so 5 min 30 s gives 5 minutes, and 59 s, under a minute, gives the seconds
        // label.
        assertEquals("26小时30分钟", TimeHelper.buildTimeOverdueByDuration((26 * 60 + 30) * 60000L));
        assertEquals("5分钟", TimeHelper.buildTimeOverdueByDuration(5 * 60000L + 30000L));
        assertEquals("几秒钟", TimeHelper.buildTimeOverdueByDuration(59000L));

        // Three months, oldest first and ending with the current month, crossing a year boundary.
        assertArrayEquals(new String[]{"2015-11", "2015-12", "2016-01"}, TimeHelper.getMonths());
    }

    @Test
    public void apiFailsWithTheServiceErrorOrAsUnreachable() {
        ApiException refused = loginFailure(PHONE, "000000");
        assertEquals(10002, refused.getCode());
        assertEquals("手机号或密码错误", refused.getMessage());

        // Stopping the fixture service makes the next call unreachable, which the client reports
        // as code 99999.
        stub.stop();
        ApiException unreachable = loginFailure(PHONE, PASSWORD);
        assertEquals(99999, unreachable.getCode());
        assertEquals(app.getString(R.string.error_message_99999), unreachable.getMessage());
    }

    /**
     * Returns the exception a login throws; fail throws if login succeeds, so the final return
     * null is never reached.
     */
    private ApiException loginFailure(String phone, String password) {
        try {
            UserApi.getInstance(app).login(phone, password);
        } catch (ApiException e) {
            return e;
        }
        fail("login went through");
        return null;
    }
}
