/*
 * Checks four utilities under Robolectric: PwdCheckUtil's strength score, OSUtil's ROM detection
 * from system properties, StringUtil's PEM joining, and StatusBarCompat's status bar colour.
 */
package com.alvilix.common.utility;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilityTest {

    @Test
    public void passwordStrengthCountsCharacterClassesWithinTheLengthBounds() {
        // Null or empty scores -1. A length outside the bounds scores 0: seven characters is too
        // short and 33 is too long. Otherwise the score is the number of character classes
        // present.
        assertEquals(-1, PwdCheckUtil.checkStrong(null));
        assertEquals(-1, PwdCheckUtil.checkStrong(""));
        assertEquals(0, PwdCheckUtil.checkStrong("abc1234"));
        assertEquals(0, PwdCheckUtil.checkStrong("a12345678901234567890123456789012"));
        assertEquals(1, PwdCheckUtil.checkStrong("12345678"));
        // Upper and lower case count as a single class, so abcdEFGH scores 1.
        assertEquals(1, PwdCheckUtil.checkStrong("abcdEFGH"));
        assertEquals(2, PwdCheckUtil.checkStrong("abcdefg1"));
        // Non-ASCII letters form a class, and together with the digit they score 2.
        assertEquals(2, PwdCheckUtil.checkStrong("学习学习学习学习1"));
        // Letters, digits and the underscore give three classes.
        assertEquals(3, PwdCheckUtil.checkStrong("Abc_1234"));
    }

    @Test
    public void romIsTakenFromTheVendorProperties() {
        // With no vendor property set the result is SYS_UNKNOWN. The overrides accumulate, so the
        // results show precedence: MIUI_VERSION_NAME_PROP outranks EMUI_VERSION_PROP, which
        // outranks DISPLAY_ID_PROP.
        assertEquals(OSUtil.SYS_UNKNOWN, OSUtil.getSystem());
        ShadowSystemProperties.override(OSUtil.DISPLAY_ID_PROP, "Flyme 9.2.0A");
        assertEquals(OSUtil.SYS_FLYME, OSUtil.getSystem());
        ShadowSystemProperties.override(OSUtil.EMUI_VERSION_PROP, "EmotionUI_12.0.0");
        assertEquals(OSUtil.SYS_EMUI, OSUtil.getSystem());
        ShadowSystemProperties.override(OSUtil.MIUI_VERSION_NAME_PROP, "V14");
        assertEquals(OSUtil.SYS_MIUI, OSUtil.getSystem());
    }

    @Test
    public void pemStreamIsJoinedWithoutLineBreaks() {
        String pem = "-----BEGIN CERTIFICATE-----\nMIIB\r\nAbCd\n-----END CERTIFICATE-----\n";
        // Both \n and \r\n are removed, leaving the header, body and footer joined directly.
        assertEquals("-----BEGIN CERTIFICATE-----MIIBAbCd-----END CERTIFICATE-----",
                StringUtil.getPemStreamString(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void statusBarTakesTheGivenColourAndNoColourLeavesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StatusBarCompat.compat(activity, Color.BLUE);
        assertEquals(Color.BLUE, activity.getWindow().getStatusBarColor());
        // The no-colour overload leaves the blue set just before unchanged.
        StatusBarCompat.compat(activity);
        assertEquals(Color.BLUE, activity.getWindow().getStatusBarColor());
    }
}
