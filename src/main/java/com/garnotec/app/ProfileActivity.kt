/*
 * Builds a scrollable customer profile screen entirely in code and fills it from a profile
 * response. onCreate builds a fixed header and an empty content container, then load() shows a
 * spinner and runs ApiClient.getCustomerProfile on a worker thread, passing the JSONObject back to
 * render() on the UI thread. render() clears and rebuilds the whole content area each time, using
 * small row and card builders that share the dp() and bg() helpers and the color fields. It also
 * gathers push-notification health from shared preferences and system services, and posts a
 * summary to the server on another thread whenever a session token exists.
 */
package com.garnotec.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.common.GoogleApiAvailability
import com.garnotec.app.ui.TeleclaspSpinner
import org.json.JSONObject

class ProfileActivity : Activity() {
    /**
     * The only container that load(), render() and renderError() clear and refill; it is assigned
     * in buildUi(), so buildUi() must run before any of them, as onCreate does.
     */
    private lateinit var content:LinearLayout
    /**
     * Skips the first onResume, which directly follows onCreate's own load(), so the first display
     * fetches once; every later resume, such as returning from SecurityFlowActivity, reloads so
     * changes show.
     */
    private var resumedOnce = false
    private val ink=Color.parseColor("#121826"); private val muted=Color.parseColor("#7B8496"); private val border=Color.parseColor("#E7EAF0"); private val orange=Color.parseColor("#FF6418"); private val green=Color.parseColor("#13986A")
    /**
     * Converts dp to pixels and truncates; for example 14 dp at density 2.75 gives 38.5, stored as
     * 38.
     */
    private fun dp(v:Int)=(v*resources.displayMetrics.density).toInt()
    /**
     * Rounded background with an optional 1 dp border; the radius is in dp and goes through dp()
     * like every other size here.
     */
    private fun bg(color:Int,radius:Int,stroke:Int?=null):GradientDrawable{val d=GradientDrawable(); d.setColor(color); d.cornerRadius=dp(radius).toFloat(); if(stroke!=null)d.setStroke(dp(1),stroke); return d}
    /**
     * buildUi() must come first because load() writes into content.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); buildUi(); load() }
    private fun buildUi() {
        val root=LinearLayout(this); root.orientation=LinearLayout.VERTICAL; root.setPadding(dp(20),dp(18),dp(20),dp(36)); root.setBackgroundColor(Color.parseColor("#F6F7FB"))
        val top=LinearLayout(this); top.orientation=LinearLayout.HORIZONTAL; top.gravity=Gravity.CENTER_VERTICAL
        val back=TextView(this); back.text="‹"; back.textSize=34f; back.gravity=Gravity.CENTER; back.setTextColor(ink); back.setOnClickListener{finish()}; top.addView(back,LinearLayout.LayoutParams(dp(42),dp(48)))
        val head=LinearLayout(this); head.orientation=LinearLayout.VERTICAL
        head.addView(TextView(this).apply{text="Profile"; textSize=25f; setTypeface(typeface,Typeface.BOLD); setTextColor(ink)})
        head.addView(TextView(this).apply{text="Identity, contact and security"; textSize=10.5f; setTextColor(muted)})
        top.addView(head); root.addView(top)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        content=LinearLayout(this); content.orientation=LinearLayout.VERTICAL; root.addView(content,LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(22)})
        // The header sits inside the ScrollView too, so it scrolls away with the content.
        val scroll=ScrollView(this); scroll.addView(root); setContentView(scroll)
    }
    override fun onResume() { super.onResume(); if(resumedOnce) load() else resumedOnce=true }

    private fun load() {
        // Removing earlier rows means the spinner replaces whatever was drawn before, including on
        // each reload.
        content.removeAllViews()
        val loading=LinearLayout(this); loading.gravity=Gravity.CENTER; loading.setPadding(0,dp(42),0,dp(42))
        val spinner=TeleclaspSpinner(this)
        spinner.start()
        loading.addView(spinner,LinearLayout.LayoutParams(dp(56),dp(56))); content.addView(loading)
        val token=CustomerSession.getToken(this)
        // With no token, no thread starts; renderError() clears the spinner and leaves only the
        // message.
        if(token.isNullOrBlank()) { renderError("Sign in again to view your profile."); return }
        // The result is handed back through runOnUiThread because views may only be changed on the
        // main thread; render() accepts a null response.
        Thread { val response=ApiClient.getCustomerProfile(token); runOnUiThread{render(response)} }.start()
    }

    private fun render(response:JSONObject?) {
        content.removeAllViews()
        // A user object is taken only when "success" is true; a null response, a false flag or a
        // missing "user" all lead to the error message.
        val user=if(response?.optBoolean("success",false)==true) response.optJSONObject("user") else null
        if(user==null) { renderError("Profile is temporarily unavailable."); return }
        val username=user.optString("username","Norvale customer")
        val hero=LinearLayout(this); hero.orientation=LinearLayout.VERTICAL; hero.gravity=Gravity.CENTER; hero.background=bg(Color.parseColor("#171B24"),24); hero.setPadding(dp(20),dp(25),dp(20),dp(24))
        // Avatar shows the first letter uppercased, as "kofi" gives "K"; an empty username falls
        // back to "B".
        hero.addView(TextView(this).apply{text=username.take(1).uppercase().ifBlank{"B"}; textSize=26f; gravity=Gravity.CENTER; setTypeface(typeface,Typeface.BOLD); setTextColor(Color.WHITE); background=bg(orange,100)},LinearLayout.LayoutParams(dp(60),dp(60)))
        hero.addView(TextView(this).apply{text="@$username"; textSize=18f; setTypeface(typeface,Typeface.BOLD); setTextColor(Color.WHITE); setPadding(0,dp(13),0,dp(4))})
        // email_verified is read twice, once for the text and once for its color, so both always
        // agree.
        hero.addView(TextView(this).apply{text=if(user.optBoolean("email_verified",false)) "✓ Verified Norvale account" else "Email verification pending"; textSize=10f; setTextColor(if(user.optBoolean("email_verified",false))Color.parseColor("#83E0B3") else Color.parseColor("#FFB38A"))})
        content.addView(hero)
        content.addView(sectionTitle("ACCOUNT DETAILS"))
        // A true "suspended" flag overrides "status"; the first letter is capitalized, so
        // "pending" becomes "Pending" and a missing status shows "Active".
        val info=card(); profileRow(info,"Username",username); profileRow(info,"Email",user.optString("email","")); profileRow(info,"Phone",user.optString("phone_number","")); val status=(if(user.optBoolean("suspended",false))"Suspended" else user.optString("status","active")).replaceFirstChar{it.uppercase()}; profileRow(info,"Account status",status); content.addView(info)

        content.addView(sectionTitle("SECURITY"))
        val sec=card(); val secRow=LinearLayout(this); secRow.orientation=LinearLayout.HORIZONTAL; secRow.gravity=Gravity.CENTER_VERTICAL; secRow.setPadding(0,dp(14),0,dp(14)); secRow.isClickable=true
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity, this
        // one included, and delivers the intent to that instance instead of creating a new one.
        secRow.setOnClickListener { startActivity(Intent(this,MainActivity::class.java).putExtra("open_security",true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }
        secRow.addView(TextView(this).apply{text="◇"; textSize=21f; gravity=Gravity.CENTER; setTextColor(orange); background=bg(Color.parseColor("#FFF0E7"),100)},LinearLayout.LayoutParams(dp(44),dp(44)).apply{marginEnd=dp(13)})
        // Width 0 with weight 1 lets the text take the leftover width, keeping the chevron at the
        // end.
        val secText=LinearLayout(this); secText.orientation=LinearLayout.VERTICAL; secText.addView(TextView(this).apply{text="Biometric & App Lock"; textSize=12f; setTypeface(typeface,Typeface.BOLD); setTextColor(ink)}); secText.addView(TextView(this).apply{text=TeleclaspSecurity.capabilityLabel(this@ProfileActivity); textSize=9f; setTextColor(muted)}); secRow.addView(secText,LinearLayout.LayoutParams(0,-2,1f)); secRow.addView(TextView(this).apply{text="›"; textSize=24f; setTextColor(muted)}); sec.addView(secRow); content.addView(sec)


        content.addView(sectionTitle("EMAIL"))
        val emailCard=card(); val verifyRow=LinearLayout(this); verifyRow.orientation=LinearLayout.VERTICAL; verifyRow.setPadding(0,dp(14),0,dp(14)); verifyRow.isClickable=true
        verifyRow.addView(TextView(this).apply{text="Verify email"; textSize=12f; setTypeface(typeface,Typeface.BOLD); setTextColor(ink)})
        verifyRow.addView(TextView(this).apply{text="Needed to make purchases and recover your account"; textSize=9f; setTextColor(muted)})
        // The verify row is shown whether or not the email is already verified.
        verifyRow.setOnClickListener{startActivity(Intent(this,SecurityFlowActivity::class.java).putExtra("mode","verify_email"))}
        emailCard.addView(verifyRow); content.addView(emailCard)

        content.addView(sectionTitle("PIN"))
        val pinCard=card()
        // The mode string reaches SecurityFlowActivity as its "mode" extra.
        renderPinRow(pinCard,this,"Change PIN","Update your 4-digit transaction PIN","change_pin")
        renderPinRow(pinCard,this,"Reset PIN","Forgot it? Reset with an emailed code","reset_pin")
        content.addView(pinCard)

        content.addView(sectionTitle("NOTIFICATIONS"))
        val ncCard=card()
        val prefs=getSharedPreferences("garnotec_prefs",Context.MODE_PRIVATE)

        // Only the length of the stored token is displayed or reported, never the token; a
        // 152-character token shows "saved (152 chars)".
        val token = prefs.getString("fcm_token", "") ?: ""
        val tokenLen = token.trim().length
        val tokenStatus = if (tokenLen > 0) "saved ($tokenLen chars)" else "none yet"
        // A missing status reads as "unknown"; the value is cut to 60 characters.
        val regStatus = (prefs.getString("fcm_status", "unknown") ?: "").take(60)

        // Any failure reading the system setting is treated as notifications being off.
        val notifOn = try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.areNotificationsEnabled()
        } catch (_: Throwable) { false }
        // Only ConnectionResult.SUCCESS yields "OK"; any other result keeps its numeric code for
        // the diagnostics and the report.
        val playStatus = try {
            val api = GoogleApiAvailability.getInstance()
            val code = api.isGooglePlayServicesAvailable(this)
            if (code == com.google.android.gms.common.ConnectionResult.SUCCESS) "OK" else "problem (code $code)"
        } catch (e: Throwable) { "check failed: ${e.javaClass.simpleName}" }
        // The last three log lines that contain "FCM", newline-joined; empty when none match.
        val fcmLines = Logger.getLog(this).split("\n").filter { it.contains("FCM") }.takeLast(3).joinToString("\n")
        val showDebug = prefs.getBoolean("show_debug", false)

        // Healthy only when all four checks pass: notifications allowed, a non-empty token, Play
        // services "OK", and a registration status containing "registered", ignoring case.
        val regOk = notifOn && tokenStatus.startsWith("saved") && playStatus == "OK" && regStatus.contains("registered", true)
        // The first failing cause picks the message: disabled notifications are reported before
        // any token or Play services problem.
        renderNcRow(ncCard, this, "Notifications",
            if (regOk) "On. You'll get alerts for payments and transfers."
            else if (!notifOn) "Off. Turn on notifications in Android settings to get payment alerts."
            else "Needs attention. Tap Fix to reconnect.")
        // The action link appears only when something is wrong, and its label matches the message
        // chosen above.
        if (!regOk) {
            ncCard.addView(TextView(this).apply {
                text = if (!notifOn) "Open settings" else "Fix"
                textSize = 12f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(orange); setPadding(0, dp(14), 0, dp(14)); isClickable = true
                setOnClickListener {
                    if (!notifOn) {
                        // If the settings screen cannot be opened, the tap does nothing visible.
                        try { startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)) } catch (_: Throwable) {}
                    } else {
                        Toast.makeText(this@ProfileActivity, "Reconnecting notifications...", Toast.LENGTH_SHORT).show()
                        try { TokenInitializer.syncToken(applicationContext); TokenInitializer.syncCurrentTokenToCustomer(applicationContext) } catch (_: Throwable) {}
                        // The screen reloads after a fixed 6000 ms delay rather than on completion
                        // of the sync, so a slow sync can still show the old state.
                        content.postDelayed({ load() }, 6000)
                    }
                }
            })
        }

        // Hidden diagnostics: long-press the notifications card to toggle them.
        ncCard.setOnLongClickListener {
            // showDebug is the value captured when this card was built, so the toast names the new
            // state; load() then rebuilds the card and fetches the profile again.
            prefs.edit().putBoolean("show_debug", !showDebug).apply()
            Toast.makeText(this, if (showDebug) "Diagnostics hidden" else "Diagnostics shown", Toast.LENGTH_SHORT).show()
            load(); true
        }
        if (showDebug) {
            // These rows go below the summary row and any Fix link already in the card.
            renderNcRow(ncCard, this, "Push token", tokenStatus)
            renderNcRow(ncCard, this, "Last registration", regStatus)
            renderNcRow(ncCard, this, "Google Play services", playStatus)
            renderNcRow(ncCard, this, "Notifications allowed", if (notifOn) "Yes" else "No: enable in Android settings")
            if (fcmLines.isNotBlank()) renderNcRow(ncCard, this, "Recent activity", fcmLines)
            val lastCrash = prefs.getString("push_crash", "") ?: ""
            if (lastCrash.isNotBlank()) renderNcRow(ncCard, this, "Last Firebase error", lastCrash)
            ncCard.addView(TextView(this).apply {
                text = "Register now"; textSize = 12f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(orange); setPadding(0, dp(14), 0, dp(14)); isClickable = true
                setOnClickListener {
                    Toast.makeText(this@ProfileActivity, "Registering push token...", Toast.LENGTH_SHORT).show()
                    try { TokenInitializer.syncToken(applicationContext); TokenInitializer.syncCurrentTokenToCustomer(applicationContext) } catch (_: Throwable) {}
                    content.postDelayed({ load() }, 6000)
                }
            })
        }
        content.addView(ncCard)

        // The token is read again for the report; a blank or missing one skips sending.
        val session = CustomerSession.getToken(this)?.trim() ?: ""
        if (session.isNotEmpty()) {
            // A null versionName or a failed lookup both report an empty version.
            val appVer = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (_: Throwable) { "" }
            Thread {
                try {
                    val crashSnap = prefs.getString("push_crash", "") ?: ""
                    // detail is "CRASH <error> | " when a crash is stored, then the FCM lines
                    // joined by " | ", all cut to 280 characters. Because render() runs on every
                    // load, each reload sends a report.
                    val body=JSONObject().put("app_version",appVer).put("token_status",tokenStatus).put("play_services",playStatus).put("notif_permission",if(notifOn)"enabled" else "disabled").put("registration",regStatus).put("detail",((if(crashSnap.isNotBlank())"CRASH $crashSnap | " else "")+fcmLines.replace("\n"," | ")).take(280)).put("device",Build.MODEL)
                    // Any failure while sending is ignored, so the screen never shows report
                    // errors.
                    SecurityApi.post("customer-push-report.php", body, session)
                } catch (_: Throwable) {}
            }.start()
        }

        content.addView(sectionTitle("ACCOUNT & LEGAL"))
        // The page keys "terms", "privacy" and "close" reach TcLegalActivity as its "page" extra.
        val legalCard=card(); renderLegalRow(legalCard,this,"Terms & Conditions","Rules for purchases and digital services","terms"); renderLegalRow(legalCard,this,"Privacy Policy","How your information is handled","privacy"); renderLegalRow(legalCard,this,"Close Account","Request account closure securely","close"); content.addView(legalCard)
        val note=TextView(this); note.text="Norvale never receives or stores your fingerprint or face data. Android performs biometric authentication."; note.textSize=9.5f; note.setTextColor(muted); note.setPadding(dp(5),dp(13),dp(5),0); content.addView(note)
    }
    /**
     * Builds one tappable row that opens SecurityFlowActivity with the given mode; the sizes and
     * colors come from the passed activity.
     */
    private fun renderPinRow(host:LinearLayout,activity:ProfileActivity,title:String,subtitle:String,mode:String){val p=activity;val r=LinearLayout(p);r.orientation=LinearLayout.VERTICAL;r.setPadding(0,p.dp(14),0,p.dp(14));r.isClickable=true;r.addView(TextView(p).apply{text=title;textSize=12f;setTypeface(typeface,Typeface.BOLD);setTextColor(p.ink)});r.addView(TextView(p).apply{text=subtitle;textSize=9f;setTextColor(p.muted)});r.setOnClickListener{p.startActivity(Intent(p,SecurityFlowActivity::class.java).putExtra("mode",mode))};host.addView(r)}
    /**
     * A read-only row with no click handler; value may span several lines, as the recent activity
     * text does.
     */
    private fun renderNcRow(host:LinearLayout,activity:ProfileActivity,title:String,value:String){val p=activity;val r=LinearLayout(p);r.orientation=LinearLayout.VERTICAL;r.setPadding(0,p.dp(12),0,p.dp(12));r.addView(TextView(p).apply{text=title;textSize=12f;setTypeface(typeface,Typeface.BOLD);setTextColor(p.ink)});r.addView(TextView(p).apply{text=value;textSize=10f;setTextColor(p.muted)});host.addView(r)}

    /**
     * Legal rows are never marked clickable directly; setting the click listener makes them
     * clickable.
     */
    private fun renderLegalRow(host:LinearLayout,activity:ProfileActivity,title:String,subtitle:String,page:String) { activity.let { a ->
        val row=LinearLayout(a); row.orientation=LinearLayout.VERTICAL; row.setPadding(0,a.dp(15),0,a.dp(15))
        row.addView(TextView(a).apply{text="$title  ›"; textSize=14f; setTypeface(typeface,Typeface.BOLD); setTextColor(a.ink)})
        row.addView(TextView(a).apply{text=subtitle; textSize=11f; setTextColor(a.muted); setPadding(0,a.dp(4),0,0)})
        row.setOnClickListener{ a.startActivity(Intent(a,TcLegalActivity::class.java).putExtra("page",page)) }
        host.addView(row)
    } }
    /**
     * Every section is a white rounded card with a 1 dp border.
     */
    private fun card():LinearLayout=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;background=bg(Color.WHITE,20,border);setPadding(dp(17),dp(5),dp(17),dp(5))}
    private fun sectionTitle(title:String)=TextView(this).apply{text=title;textSize=10f;letterSpacing=0.08f;setTypeface(typeface,Typeface.BOLD);setTextColor(muted);setPadding(0,dp(24),0,dp(10))}
    /**
     * Weights 1 and 1.5 split the width 40% label and 60% value; a blank value shows "Not
     * provided".
     */
    private fun profileRow(host:LinearLayout,label:String,value:String){val row=LinearLayout(this);row.orientation=LinearLayout.HORIZONTAL;row.gravity=Gravity.CENTER_VERTICAL;row.setPadding(0,dp(14),0,dp(14));row.addView(TextView(this).apply{text=label;textSize=10.5f;setTextColor(muted)},LinearLayout.LayoutParams(0,-2,1f));row.addView(TextView(this).apply{text=value.ifBlank{"Not provided"};textSize=10.5f;setTypeface(typeface,Typeface.BOLD);gravity=Gravity.END;setTextColor(ink)},LinearLayout.LayoutParams(0,-2,1.5f));host.addView(row)}
    /**
     * The error replaces all content, the spinner included; no retry control is added, so the next
     * onResume is what loads again.
     */
    private fun renderError(message:String){content.removeAllViews();content.addView(TextView(this).apply{text=message;textSize=12f;gravity=Gravity.CENTER;setTextColor(ink);background=bg(Color.WHITE,20,border);setPadding(dp(20),dp(32),dp(20),dp(32))})}
}
