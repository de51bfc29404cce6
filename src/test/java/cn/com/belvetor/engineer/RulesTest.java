/*
 * Checks helper rules directly under Robolectric without going through any screen: when a
 * ClientToken counts as a valid session, that a kept token and a kept map position read back from
 * the app's storage, and which phone numbers and verify codes pass. It takes the application from
 * RuntimeEnvironment instead of extending AppTestBase, so no sign-in or fixture service is
 * involved.
 */
package cn.com.belvetor.engineer;

import android.app.Application;

import cn.com.belvetor.engineer.model.ClientToken;
import cn.com.belvetor.engineer.utils.MapHelper;
import cn.com.belvetor.engineer.utils.RegularHelper;

import com.amap.api.maps2d.model.LatLng;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sessionIsValidOnlyWithATokenBeforeItsExpiry() {
        // With nothing kept, read still returns a token object, but not a valid session.
        assertFalse(ClientToken.read(app).isSessionValid());
        // An empty token is invalid even with a day left; a token that expired a minute ago is
        // invalid; one with a minute to go is valid.
        assertFalse(new ClientToken("", DateTime.now().plusDays(1).toString()).isSessionValid());
        assertFalse(new ClientToken("abc", DateTime.now().minusMinutes(1).toString()).isSessionValid());
        assertTrue(new ClientToken("abc", DateTime.now().plusMinutes(1).toString()).isSessionValid());
    }

    @Test
    public void keptTokenReadsBackWithItsExpiry() {
        DateTime expireAt = DateTime.now().plusDays(7);
        ClientToken.keep(app, new ClientToken("abc", expireAt.toString()));
        ClientToken read = ClientToken.read(app);
        assertEquals("abc", read.getToken());
        // Compares milliseconds rather than DateTime objects, because Joda's equals also compares
        // the time zone, which may differ after reading back.
        assertEquals(expireAt.getMillis(), read.getExpireAt().getMillis());
        assertTrue(read.isSessionValid());
    }

    @Test
    public void recentPositionIsNullUntilKeptAndAfterClear() {
        assertNull(MapHelper.readRecentPosition(app));
        // A negative latitude checks that the sign survives storage; the 1e-4 tolerance requires
        // at least four decimals to be kept.
        MapHelper.keepRecentPosition(app, new LatLng(-23.1441, 113.3298));
        LatLng position = MapHelper.readRecentPosition(app);
        assertEquals(-23.1441, position.latitude, 1e-4);
        assertEquals(113.3298, position.longitude, 1e-4);
        // clear removes the kept position, so reading it gives null again.
        MapHelper.clear(app);
        assertNull(MapHelper.readRecentPosition(app));
    }

    @Test
    public void phoneIsElevenDigitsFromOneAndCodeSixDigits() {
        // A phone must be exactly eleven digits with a leading 1: a leading 2, ten digits, twelve
        // digits and a letter all fail, and null gives false rather than an exception.
        assertTrue(RegularHelper.verifyPhone("13800138000"));
        assertFalse(RegularHelper.verifyPhone("23800138000"));
        assertFalse(RegularHelper.verifyPhone("1380013800"));
        assertFalse(RegularHelper.verifyPhone("138001380001"));
        assertFalse(RegularHelper.verifyPhone("1380013800a"));
        assertFalse(RegularHelper.verifyPhone(null));
        // A code must be exactly six digits, leading zero allowed; five digits, seven digits, a
        // letter or null all fail.
        assertTrue(RegularHelper.verifyCode("012345"));
        assertFalse(RegularHelper.verifyCode("12345"));
        assertFalse(RegularHelper.verifyCode("1234567"));
        assertFalse(RegularHelper.verifyCode("12a456"));
        assertFalse(RegularHelper.verifyCode(null));
    }
}
