package vip.goldclaw.clawdesk.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Login input rules: which phone numbers may ask for a code, and which QR codes may log in a computer. */
class PhoneRuleTest {
    @Test fun onlyElevenDigitMainlandMobilesAreValid() {
        assertTrue(PhoneRule.isValid("13812345678"))
        assertTrue(PhoneRule.isValid("19912345678"))
        assertFalse(PhoneRule.isValid("1381234567"))      // 10 digits
        assertFalse(PhoneRule.isValid("138123456789"))    // 12 digits
        assertFalse(PhoneRule.isValid("12812345678"))     // no 12x mobiles
        assertFalse(PhoneRule.isValid("23812345678"))
        assertFalse(PhoneRule.isValid("138 1234 5678"))
        // the field keeps digits only, and the code step shows the number masked
        assertEquals("8613812345678", PhoneRule.digitsOnly("+86 138-1234-5678"))
        assertEquals("138 **** 5678", PhoneRule.masked("13812345678"))
    }

    @Test fun qrLoginCodeNeedsPathVersionAndWellFormedIdAndCode() {
        val id = "0123456789abcdef0123456789abcdef"
        val c = "AbCdEf_-1234567890"
        assertEquals(id to c, QrLoginCode.parse(" https://app.example/qr-login?v=1&id=$id&c=$c "))
        // first of a repeated key wins; order of keys does not matter
        assertEquals(id to c, QrLoginCode.parse("https://x.example/a/qr-login?c=$c&id=$id&v=1&id=ffff"))
        assertNull(QrLoginCode.parse("https://app.example/login?v=1&id=$id&c=$c"))
        assertNull(QrLoginCode.parse("https://app.example/qr-login?v=2&id=$id&c=$c"))
        assertNull(QrLoginCode.parse("https://app.example/qr-login?id=$id&c=$c"))
        assertNull(QrLoginCode.parse("https://app.example/qr-login?v=1&id=${id.uppercase()}&c=$c"))
        assertNull(QrLoginCode.parse("https://app.example/qr-login?v=1&id=$id&c=short"))
        assertNull(QrLoginCode.parse("not a uri at all"))
    }
}
