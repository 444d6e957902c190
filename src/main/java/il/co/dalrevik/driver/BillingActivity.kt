/*
 * Builds the billing screen inside the callback passed to load("billing"). It adds a plan card
 * with the fee, VAT split, payment card and notes, then an optional card for the running period,
 * then either one card per past settlement or an empty-state line. Values are read with org.json
 * opt getters, so a missing key gives an empty string, 0 or NaN instead of throwing. Each card is
 * appended to content in call order, which fixes the on-screen order.
 */
package il.co.dalrevik.driver

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

class BillingActivity : ScreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleView.text = "💳 התחשבנות"

        load("billing") { j ->
            // תוכנית + דמי חבר
            val plan = Ui.card(this)
            plan.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(Ui.text(this@BillingActivity, "המסלול שלך", 15f, color = R.color.gogo_muted).apply {
                    // Zero width with weight 1 makes the label fill the spare width, pushing the
                    // pill to the row's far end.
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                })
                addView(Ui.pill(this@BillingActivity, j.optString("plan_label"), Color.parseColor("#FFF0B8")))
            })
            plan.addView(Ui.row(this, "דמי חבר לחודש (כולל מע\"מ)", Ui.money(j.optDouble("fee")), bold = true))
            // Prints a whole percentage without decimals: 17.0 becomes "17", while 17.5 stays
            // "17.5".
            val vat = j.optDouble("vat_pct"); val vatTxt = if (vat == kotlin.math.floor(vat)) vat.toInt().toString() else vat.toString()
            plan.addView(Ui.text(this, Ui.money(j.optDouble("fee_net")) + " + מע\"מ $vatTxt% " + Ui.money(j.optDouble("fee_vat")),
                13f, color = R.color.gogo_muted))
            // כרטיס
            j.optJSONObject("card")?.let { c ->
                plan.addView(Ui.row(this, "💳 כרטיס",
                    "···" + c.optString("last4") + " · " + c.optString("exp") + if (c.optBoolean("ok")) "" else " (פג!)",
                    color = if (c.optBoolean("ok")) R.color.gogo_ink else R.color.gogo_red))
            }
            // Top padding separates the rules text from the rows above; the cash note below gets a
            // smaller gap.
            plan.addView(Ui.text(this, j.optString("rules"), 13.5f, color = R.color.gogo_muted).apply { setPadding(0, Ui.dp(this@BillingActivity, 8), 0, 0) })
            plan.addView(Ui.text(this, j.optString("cash_note"), 13.5f, color = R.color.gogo_muted).apply { setPadding(0, Ui.dp(this@BillingActivity, 4), 0, 0) })
            content.addView(plan)

            // התקופה הנוכחית
            j.optJSONObject("current")?.let { cur ->
                val cc = Ui.card(this)
                cc.addView(Ui.text(this, "⏳ התקופה הנוכחית · " + cur.optString("label"), 15.5f, true))
                cc.addView(Ui.row(this, "💳 אשראי + 💼 עסקיות (${cur.optInt("rides")})", Ui.money(cur.optDouble("credit"))))
                // A row is added only for a positive amount, so 0 hides it, and so does a missing
                // key, because NaN > 0 is false.
                if (cur.optDouble("fee") > 0) cc.addView(Ui.row(this, "דמי חבר", "−" + Ui.money(cur.optDouble("fee")), color = R.color.gogo_red))
                if (cur.optDouble("carry") > 0) cc.addView(Ui.row(this, "יתרה מהתקופה הקודמת", "−" + Ui.money(cur.optDouble("carry")), color = R.color.gogo_red))
                cc.addView(Ui.divider(this))
                val est = cur.optDouble("estimate")
                // The sign of estimate picks both the label and the colour, and abs shows only the
                // size: -120 gives the shortfall label in red with 120, and 80 gives the
                // expected-transfer label in green.
                cc.addView(Ui.row(this, if (est >= 0) "צפוי להעברה (עד עכשיו)" else "חסר (עד עכשיו)", Ui.money(kotlin.math.abs(est)), bold = true,
                    color = if (est >= 0) R.color.gogo_green else R.color.gogo_red))
                cc.addView(Ui.text(this, "נסגר ב-" + cur.optString("closes"), 13f, color = R.color.gogo_muted))
                content.addView(cc)
            }

            // היסטוריה
            val setts = j.optJSONArray("settlements")
            content.addView(Ui.text(this, "התחשבנויות", 15f, true, R.color.gogo_muted).apply { setPadding(Ui.dp(this@BillingActivity, 4), Ui.dp(this@BillingActivity, 6), 0, Ui.dp(this@BillingActivity, 6)) })
            // A missing array and an empty one are treated alike, giving a single centred
            // placeholder instead of cards.
            if (setts == null || setts.length() == 0) content.addView(Ui.text(this, "עוד אין התחשבנויות.", 14.5f, color = R.color.gogo_muted, gravity = Gravity.CENTER))
            else for (i in 0 until setts.length()) {
                val s = setts.getJSONObject(i); val card = Ui.card(this)
                card.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(Ui.text(this@BillingActivity, s.optString("label"), 15.5f, true).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
                    val status = s.optString("status")
                    // Paid, zero and charged get a green background, failed and debt get red, and
                    // any other status, including an empty one, gets the same yellow as the plan
                    // pill.
                    val bg = when (status) { "paid", "zero", "charged" -> "#D6F2E0"; "failed", "debt" -> "#FBD9D9"; else -> "#FFF0B8" }
                    addView(Ui.pill(this@BillingActivity, s.optString("status_label"), Color.parseColor(bg)))
                })
                card.addView(Ui.row(this, "אשראי + עסקיות (${s.optInt("rides")})", Ui.money(s.optDouble("credit"))))
                if (s.optDouble("fee") > 0) card.addView(Ui.row(this, "דמי חבר", "−" + Ui.money(s.optDouble("fee")), color = R.color.gogo_red))
                if (s.optDouble("carry") > 0) card.addView(Ui.row(this, "יתרה קודמת", "−" + Ui.money(s.optDouble("carry")), color = R.color.gogo_red))
                // At most one outcome row is shown, checked in order payout, then charge, then
                // debt. For example, payout 0 with charge 50 shows only the charge row.
                if (s.optDouble("payout") > 0) card.addView(Ui.row(this, "💰 העברה אליך", Ui.money(s.optDouble("payout")), bold = true, color = R.color.gogo_green))
                else if (s.optDouble("charge") > 0) card.addView(Ui.row(this, "💳 חיוב מהכרטיס", Ui.money(s.optDouble("charge")), bold = true, color = R.color.gogo_red))
                else if (s.optDouble("debt") > 0) card.addView(Ui.row(this, "📌 עובר לתקופה הבאה", Ui.money(s.optDouble("debt")), bold = true, color = R.color.gogo_red))
                // optString gives an empty string for a missing key, so settlements without
                // done_at get no completion line.
                if (s.optString("done_at").isNotBlank()) card.addView(Ui.text(this, "בוצע ב-" + s.optString("done_at"), 13f, color = R.color.gogo_muted))
                content.addView(card)
            }
        }
    }
}
