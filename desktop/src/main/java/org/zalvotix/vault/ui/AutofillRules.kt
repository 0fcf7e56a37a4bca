package org.zalvotix.vault.ui

/**
 * Pure login/OTP field classification for the autofill service, kept free of platform types so
 * it can be unit-tested on the JVM.
 *
 * Evidence hierarchy (confident ▸ plausible):
 *  - totpStrong:  autocomplete=one-time-code, or hints otp/onetimecode/2fa.
 *  - totpStrict:  whole-string one-time-code words, or a standalone otc/otp/2fa/mfa token;
 *                 backup/recovery/zip/postal/promo/coupon/voucher/country/captcha vetoes.
 *  - totpLoose:   bare code|pin|sms|token as a standalone token, same veto.
 *  - codey:       a totpStrong/Strict field, or a loose field that is not usery.
 *  - usery:       an own username/email hint or autocomplete, or an email type; otherwise
 *                 newEmail / confirm-* / newUsername deny, then an identifier word matcher.
 */
object AutofillRules {

    /** Non-entry input types we never fill or use as the login anchor. */
    private val SKIP = setOf(
        "hidden", "submit", "reset", "button", "image", "file", "search", "url", "date", "time",
        "datetime", "datetime-local", "week", "month", "color", "range", "checkbox", "radio", "select",
    )

    private const val CLASS_MASK = 0x0f    // InputType.TYPE_MASK_CLASS
    private const val VAR_MASK = 0x0ff0  // InputType.TYPE_MASK_VARIATION
    private const val CLASS_TEXT = 0x01  // InputType.TYPE_CLASS_TEXT
    private const val CLASS_NUMBER = 0x02  // InputType.TYPE_CLASS_NUMBER

    /** A screen field, abstracted over the platform, and its metadata. */
    class Field<T>(
        val id: T,
        val hints: List<String> = emptyList(),
        val htmlType: String? = null,
        val autocomplete: String? = null,
        val inputType: Int = 0,
        val words: String = "",
        val maxLength: Int = 0,
    )

    /** The action plan for one screen. */
    sealed interface Step<out T> {
        object None : Step<Nothing>
        /** Login: a single password (+ optional identifier before it). */
        class Pass<T>(val pass: T, val user: T?) : Step<T>
        /** Paged entry: a lone identifier field. */
        class User<T>(val user: T) : Step<T>
        /** A standalone MFA code: one field, or several one-character split boxes. */
        class Code<T>(val fields: List<T>) : Step<T>
    }

    private fun low(s: String?) = (s ?: "").lowercase()
    /**
     * Strips whitespace, underscores and hyphens, so "One-Time_Code" becomes "onetimecode".
     */
    private fun norm(s: String?) = low(s).replace(Regex("[\\s_\\-]"), "")

    private fun <T> Field<T>.hint(h: String) = hints.any { it.equals(h, ignoreCase = true) }
    private fun <T> Field<T>.hintHas(h: String) = hints.any { norm(it).contains(h) }
    private fun <T> Field<T>.ac() = low(autocomplete)
    /**
     * Sources are joined with spaces, so token regexes see a boundary between words, hints and
     * autocomplete.
     */
    private fun <T> Field<T>.all() = low("$words ${hints.joinToString(" ")} ${autocomplete ?: ""}")
    private fun <T> texty(f: Field<T>) = low(f.htmlType).let { t ->
        if (t.isNotEmpty()) t in setOf("text", "email", "tel", "number", "password")
        else (f.inputType and CLASS_MASK).let { f.inputType == 0 || it == CLASS_TEXT || it == CLASS_NUMBER || it == 0x03 /* TYPE_CLASS_PHONE */ }
    }
    private fun <T> skipped(f: Field<T>) =
        low(f.htmlType) in SKIP ||
            Regex("captcha|findanything|forgot|search|query|coupon|promo|voucher|zip|postal|country").containsMatchIn(norm(f.words)) && !passTyped(f)
    private fun <T> passTyped(f: Field<T>) =
        low(f.htmlType) == "password" ||
            ((f.inputType and CLASS_MASK) == CLASS_TEXT &&
                (f.inputType and VAR_MASK).let {
                    // Variation bits only mean something within their class, so the class is
                    // checked first.
                    it == 0x80 /* TYPE_TEXT_VARIATION_PASSWORD */ ||
                        it == 0x90 /* TYPE_TEXT_VARIATION_VISIBLE_PASSWORD */ ||
                        it == 0xe0 /* TYPE_TEXT_VARIATION_WEB_PASSWORD */
                }) ||
            ((f.inputType and CLASS_MASK) == CLASS_NUMBER &&
                (f.inputType and VAR_MASK) == 0x10 /* TYPE_NUMBER_VARIATION_PASSWORD */)
    private fun <T> emailTyped(f: Field<T>) =
        low(f.htmlType) == "email" ||
            ((f.inputType and CLASS_MASK) == CLASS_TEXT &&
                (f.inputType and VAR_MASK).let {
                    it == 0x20 /* TYPE_TEXT_VARIATION_EMAIL_ADDRESS */ ||
                        it == 0xd0 /* TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS */
                })

    /** totpStrong: explicit code signal — autocomplete=one-time-code or an otp/onetimecode/2fa hint. */
    fun <T> totpStrong(f: Field<T>) =
        f.ac().contains("one-time-code") || f.hintHas("otp") || f.hintHas("onetimecode") || f.hintHas("2fa")

    /** totpStrict: one-time-code words in the normalized whole string, or a standalone
     *  otc/otp/2fa/mfa token. Backup/recovery/zip/postal/promo/coupon/voucher/country/captcha
     *  veto. */
    fun <T> totpStrict(f: Field<T>): Boolean {
        val s = f.all()
        val n = norm(s)
        // The veto runs before any positive match, so "backup code" or "recovery code" is never
        // strict.
        if (Regex("backup|recovery|zip|postal|promo|coupon|voucher|country|captcha").containsMatchIn(n)) return false
        // Phrases are matched on the normalized string, so "one-time code" becomes "onetimecode".
        // Short tokens are matched on the raw string, because normalizing would glue neighbouring
        // words together.
        return Regex("2facode|approvalscode|mfacode|onetimecode|onetimepassword|otccode|otpcode|secondfactor|securitycode|totp|twofa|twofactor|verificationcode|otcconfirmation|authenticator|einmalcode|bestatigungscode|codedeverification").containsMatchIn(n) ||
            Regex("(^|[^a-z0-9])(otc|otp|2fa|mfa)([^a-z0-9]|$)").containsMatchIn(s)
    }

    /** totpLoose: bare code|pin|sms|token as a standalone token, with the same junk veto. */
    private fun <T> totpLoose(f: Field<T>): Boolean {
        val s = f.all()
        val n = norm(s)
        if (Regex("backup|recovery|zip|postal|promo|coupon|voucher|country|captcha").containsMatchIn(n)) return false
        return Regex("(^|[^a-z0-9])(code|pin|sms|token)([^a-z0-9]|$)").containsMatchIn(s)
    }

    /** An MFA / one-time code field. A loose hit only counts when the field is not an identifier. */
    fun <T> codey(f: Field<T>) = totpStrong(f) || totpStrict(f) || totpLoose(f) && !usery(f)

    /** An identifier (username / email / phone) field. */
    fun <T> usery(f: Field<T>): Boolean {
        if (f.hint("username") || f.hint("emailAddress") || Regex("\\b(username|email|webauthn)\\b").containsMatchIn(f.ac())) return true
        if (emailTyped(f)) return true
        val n = norm(f.all())
        // This deny only applies after explicit hints, autocomplete and email type. A new-email
        // field carrying an emailAddress hint still counts as an identifier.
        if (Regex("newemail|neueemail|confirmemail|repeatemail|newusername").containsMatchIn(n)) return false
        return Regex("username|userid|user|login|email|mail|account|identifier|customerid|customernumber|benutzer|kennung|identifiant|utilisateur|usuario|correo|nutzer|phone|mobile|telefon").containsMatchIn(n)
    }

    /** A password field: password type, hint or autocomplete, else password words on a text field. */
    fun <T> passy(f: Field<T>): Boolean {
        if (passTyped(f) || f.hint("password") || Regex("current-password|new-password").containsMatchIn(f.ac())) return true
        if (!texty(f)) return false
        val n = norm(f.words)
        return Regex("password|passwd|passwort|kennwort|motdepasse|contrasena|wachtwoord").containsMatchIn(n) &&
            !Regex("hint|captcha|forgot|findanything").containsMatchIn(n) && !codey(f)
    }

    /** A field of a signup / new-password form. */
    fun <T> newy(f: Field<T>): Boolean {
        if (f.ac().contains("new-password") || f.hintHas("newpassword") || f.hintHas("newusername")) return true
        return Regex("newpassword|confirmpassword|confirmyourpassword|repeatpassword|retypepassword|passwordconfirm|passwordagain|reenterpassword|createpassword|createapassword|createaccount|createanaccount|registration|register|newuser|neuespasswort|passwortbestatigen|passwortwiederholen|pwdcheck|nouveaumotdepasse|confirmerlemotdepasse").containsMatchIn(norm(f.all()))
    }

    /** Login/register vocabulary. signup/news vocabulary loses to loginWords (a screen that asks
     *  "sign in" plus "newsletter" is a login screen). */
    fun loginWords(w: String) = Regex("sign.?in|log.?in|log.?on|anmelden|connexion|se connecter|iniciar sesi|accedi|inloggen").containsMatchIn(low(w))
    fun signupWords(w: String) = Regex("sign.?up|register|registration|create (an |your )?account|join |get started|regist|inscri|konto erstellen").containsMatchIn(low(w))
    fun newsWords(w: String) = Regex("newsletter|mailing.?list|subscri").containsMatchIn(low(w))

    /**
     * Decide the action for one screen. [screenWords] is whole-page vocabulary used as
     * tie-breakers (login vs signup copy). Order matters:
     *  1. >1 password field                                   → None (signup-with-confirm).
     *  2. 1 password: signup or new-password → None; a signup field or many fields above it
     *     without login wording → None; otherwise → Pass with the identifier before it.
     *  3. 4–8 one-character boxes making up the text fields → Code.
     *  4. a single strong, then a single codey field on a screen of ≤2 text fields → Code.
     *  5. exactly one usable username on a non-signup screen → User.
     */
    fun <T> step(fields: List<Field<T>>, screenWords: String = ""): Step<T> {
        val ins = fields.filter { low(it.htmlType) !in SKIP }
        val pw = ins.filter { passy(it) }
        // Checked before anything else, so two password-like fields end the screen even when a
        // login is also present.
        if (pw.size > 1) return Step.None
        val tx = ins.filter { texty(it) && !passy(it) && !skipped(it) }
        // Signup or newsletter copy counts only when the page has no login wording.
        val signup = (signupWords(screenWords) || newsWords(screenWords)) && !loginWords(screenWords)
        if (pw.size == 1) {
            val p = pw[0]
            if (newy(p) || signup) return Step.None
            // indexOf uses the position in the unfiltered fields list, and Field has no equals
            // override, so it matches by instance. Code-like fields are never offered as the
            // identifier.
            val before = tx.filter { fields.indexOf(it) < fields.indexOf(p) && !codey(it) }
            if (before.any { newy(it) }) return Step.None
            // Many fields above and no login wording → multi-page signup form we can't follow.
            if (before.size > 2 && !loginWords(screenWords)) return Step.None
            // Prefer the closest identifier-looking field above the password, else the closest
            // text field. With none above, Pass carries a null user.
            val u = before.lastOrNull { usery(it) } ?: before.lastOrNull()
            return Step.Pass(p.id, u?.id)
        }
        // no password: identifier/code paging
        val digits = tx.filter { it.maxLength == 1 }
        // Four to eight one-character boxes, and at most one other text field. For example, 6
        // boxes plus a submit-code field gives tx of 7, and 6 >= 6 yields Code.
        if (digits.size in 4..<9 && digits.size >= tx.size - 1) return Step.Code(digits.map { it.id }) // split 2FA boxes
        val strongCode = tx.filter { totpStrong(it) }
        // A single strong field wins even when several fields look code-like loosely.
        if (strongCode.size == 1 && tx.size <= 2) return Step.Code(listOf(strongCode[0].id))
        val cd = tx.filter { codey(it) }
        if (cd.size == 1 && tx.size <= 2) return Step.Code(listOf(cd[0].id))
        // exactly one username anchor on a non-signup screen
        val us = tx.filter { usery(it) && !totpStrong(it) && !totpStrict(it) && !newy(it) }
        // A lone identifier is accepted only on a screen of at most two text fields. A
        // newsletter-worded field is excluded.
        if (us.size == 1 && tx.size <= 2 && !signup && !newsWords(us[0].all())) return Step.User(us[0].id)
        return Step.None
    }

    /**
     * Filter [logins] to those matching the foreground context. A web domain match overrides the
     * app match: when a page is showing, only URI entries for that site are candidates. Without a
     * web domain, fall back to `androidapp://<package>` entries. [groups] is applied via
     * SiteGroups.matchesAny.
     */
    fun <L> matching(
        logins: List<L>,
        sites: (L) -> List<String>,
        packageName: String,
        webDomain: String?,
        webScheme: String?,
        groups: List<Set<String>> = SiteGroups.DEFAULT,
    ): List<L> {
        if (webDomain != null) {
            // autofill only over https (or an unknown scheme); never an unencrypted page
            if (webScheme != null && !webScheme.equals("https", ignoreCase = true)) return emptyList()
            // The page is always compared as https with a trimmed, lowercased host.
            val page = "https://" + webDomain.trim().lowercase()
            return logins.filter { SiteGroups.matchesAny(page, sites(it), emptySet(), groups) }
        }
        if (packageName.isBlank()) return emptyList()
        val app = "androidapp://$packageName".lowercase()
        // App entries need an exact, case-insensitive match after trimming and dropping one
        // trailing slash; site groups do not apply here.
        return logins.filter { l ->
            sites(l).any { it.trim().lowercase().removeSuffix("/") == app }
        }
    }
}
