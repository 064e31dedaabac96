/*
 * Strips input to digits, accepts only an 11-digit number starting with 1 and then 3–9, and masks
 * the number through maskedPhone.
 */
package vip.goldclaw.clawdesk.ui

/** 手机号规则：登录/注册页共用（+86 固定前缀，只收 11 位大陆手机号）。 */
object PhoneRule {
    private val MOBILE = Regex("^1[3-9]\\d{9}$")

    /** 只保留数字。 */
    fun digitsOnly(raw: String): String = raw.filter { it.isDigit() }

    fun isValid(phone: String): Boolean = MOBILE.matches(phone)

    /** 验证码页副标题用的打码手机号："138 **** 5678"。 */
    fun masked(phone: String): String = maskedPhone(phone)
}
