/*
 * Shows a checklist of device permissions and settings, where each row gives an item's status and
 * a button that asks for it. The rows come from a list of Item records that is built once. Each
 * record holds its display text, a check that is run each time the rows are drawn, and an action
 * that requests the item. refresh() rebuilds every row on each resume and after each runtime
 * permission result, so the rows change after a visit to a system settings screen. The continue
 * button checks the required items, warns when recommended ones are missing, then records that the
 * intro is done and opens MainActivity.
 */
package il.co.dalrevik.driver

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

/**
 * מסך הרשאות: כל שורה מציגה הרשאה ואת מצבה, וכפתור לאישור.
 * "ניקוי מטמון" אינו הרשאה – הכפתור שלו זמין תמיד.
 *
 * הרשאות מסומנות * הן חובה; השאר מומלצות.
 */
class PermissionsActivity : AppCompatActivity() {

    /**
     * granted is a function rather than a stored flag, so every refresh reads the current device
     * state; ask runs only when the row's action button is tapped.
     */
    private data class Item(
        val icon: String,
        val title: String,
        val desc: String,
        val required: Boolean,
        val granted: () -> Boolean,
        val ask: () -> Unit
    )

    /**
     * Assigned in onCreate; refresh relies on this, which holds because onResume always follows
     * onCreate.
     */
    private lateinit var list: LinearLayout

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires; the result map is ignored because refresh rereads the real
     * state.
     */
    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refresh() }

    /**
     * Shared by the background-location and notification requests; a false result sends the user
     * to the app's details screen so they can grant the permission by hand.
     */
    private val askOne = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) openAppSettings("אם החלון לא נפתח – אשרו ידנית בהגדרות האפליקציה")
        refresh()
    }

    /**
     * Lazy, so the lambdas that capture the activity and packageName are created on first use in
     * refresh; the order of the add calls is the order of the rows, and the SDK checks are made
     * only once.
     */
    private val items by lazy {
        buildList {
            add(
                Item(
                    "📍", "מיקום", "כדי לשלוח לכם נסיעות קרובות", true,
                    granted = { DeviceInfo.location(this@PermissionsActivity) },
                    ask = {
                        askLocation.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                )
            )
            add(
                Item(
                    "🛰️", "GPS דלוק", "שירותי המיקום בטלפון", true,
                    granted = { DeviceInfo.gpsOn(this@PermissionsActivity) },
                    ask = { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                )
            )
            // Background location is a separate runtime permission only from API 29, so older
            // devices get no row for it.
            if (Build.VERSION.SDK_INT >= 29) {
                add(
                    Item(
                        "🗺️", "מיקום ברקע – \"כל הזמן\"", "נסיעות מגיעות גם כשהמסך כבוי", false,
                        granted = { DeviceInfo.backgroundLocation(this@PermissionsActivity) },
                        ask = {
                            val ctx = this@PermissionsActivity
                            if (!DeviceInfo.location(ctx)) {
                                // The background request is offered only after foreground location
                                // is granted; otherwise only this toast appears.
                                toast("קודם מאשרים מיקום")
                            } else {
                                // The dialog explains which option to pick, and the system request
                                // starts only when its positive button is pressed.
                                AlertDialog.Builder(ctx)
                                    .setTitle("מיקום \"כל הזמן\"")
                                    .setMessage("במסך שייפתח בחרו:\n\"אפשר כל הזמן\" (Allow all the time)")
                                    .setPositiveButton("הבנתי") { _, _ ->
                                        askOne.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                    }
                                    .show()
                            }
                        }
                    )
                )
            }
            // POST_NOTIFICATIONS is a runtime permission only from API 33; below that the row is
            // left out.
            if (Build.VERSION.SDK_INT >= 33) {
                add(
                    Item(
                        "🔔", "התראות", "צלצול על נסיעה חדשה והודעות מהמוקד", false,
                        granted = { DeviceInfo.notifications(this@PermissionsActivity) },
                        ask = { askOne.launch(Manifest.permission.POST_NOTIFICATIONS) }
                    )
                )
            }
            add(
                Item(
                    "🔋", "ללא הגבלת סוללה", "שהטלפון לא \"ירדים\" את האפליקציה", false,
                    granted = { DeviceInfo.batteryUnrestricted(this@PermissionsActivity) },
                    ask = {
                        try {
                            // Asks for the exemption for this package directly; if launching it
                            // throws, the catch opens the general battery-optimization list
                            // instead.
                            startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        } catch (e: Exception) {
                            startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        }
                    }
                )
            )
            add(
                Item(
                    "🪟", "הצגה מעל אפליקציות", "חלון נסיעה קופץ גם מעל וויז", false,
                    granted = { DeviceInfo.overlay(this@PermissionsActivity) },
                    ask = {
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }
                )
            )
            add(
                Item(
                    "⬆️", "עדכונים אוטומטיים", "הגרסה החדשה מותקנת לבד – בלי חנות", false,
                    granted = { DeviceInfo.canInstall(this@PermissionsActivity) },
                    ask = {
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }
                )
            )
            // granted always returns false and refresh also treats this row specially, so its
            // button is always active; the amount that clearCache returns is shown in KB.
            add(
                Item(
                    "🧹", "ניקוי מטמון", "אם משהו נתקע – מנקים כאן (או מהמוקד מרחוק)", false,
                    granted = { false },
                    ask = {
                        val kb = CommandRunner.clearCache(this@PermissionsActivity)
                        toast("נוקה (${kb} KB)")
                    }
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge.setup runs before setContentView, and Edge.pad is given the first child of the
        // content frame, which is the root of activity_permissions.
        Edge.setup(this)
        setContentView(R.layout.activity_permissions)
        Edge.pad(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        list = findViewById(R.id.list)
        findViewById<Button>(R.id.btnContinue).setOnClickListener { next() }
    }

    override fun onResume() {
        super.onResume()
        // Settings screens opened through startActivity return no result, so this is what updates
        // their rows when the user comes back.
        refresh()
    }

    private fun refresh() {
        // Every row is discarded and inflated again, so there are never duplicate rows, however
        // often this runs.
        list.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (item in items) {
            // attachToRoot is false so that addView below attaches the row exactly once.
            val row = inflater.inflate(R.layout.item_permission, list, false)
            row.findViewById<TextView>(R.id.icon).text = item.icon
            row.findViewById<TextView>(R.id.title).text =
                item.title + if (item.required) " *" else ""
            row.findViewById<TextView>(R.id.desc).text = item.desc
            val action = row.findViewById<TextView>(R.id.action)
            // The cleaning row is found by its icon string; if that icon changed, the row would
            // fall into the normal path and show the approval label, because its granted() is
            // false.
            val isClean = item.icon == "🧹"
            if (!isClean && item.granted()) {
                action.text = "✓ מאושר"
                action.setTextColor(ContextCompat.getColor(this, R.color.gogo_green))
                action.background = null
                // A granted row has no background and no listener, so it can't be tapped again.
                action.setOnClickListener(null)
            } else {
                action.text = if (isClean) "ניקוי" else "אישור"
                action.setTextColor(ContextCompat.getColor(this, R.color.gogo_ink))
                action.setBackgroundResource(
                    if (isClean) R.drawable.bg_btn_light else R.drawable.bg_btn_yellow
                )
                action.setOnClickListener { item.ask() }
            }
            list.addView(row)
        }
        // משתמש מחובר – heartbeat מיידי
        if (Prefs(this).loggedIn) {
            // Runs on every refresh, including after each permission result; lifecycleScope
            // cancels it if the activity is destroyed.
            lifecycleScope.launch { DeviceSync.heartbeat(applicationContext, null) }
        }
    }

    private fun next() {
        // Required items block progress; recommended ones only trigger a confirmation dialog.
        if (!DeviceInfo.requiredOk(this)) {
            toast("צריך לאשר מיקום ולהדליק GPS")
            return
        }
        if (!DeviceInfo.allRecommendedOk(this)) {
            AlertDialog.Builder(this)
                .setTitle("להמשיך בלי כל ההרשאות?")
                .setMessage("בלי מיקום ברקע, התראות וללא הגבלת סוללה – נסיעות עלולות לא להגיע כשהמסך כבוי.")
                .setPositiveButton("להמשיך בכל זאת") { _, _ -> done() }
                .setNegativeButton("חזרה", null)
                .show()
        } else {
            done()
        }
    }

    private fun done() {
        // The flag is saved before navigating, and finish() removes this screen from the back
        // stack.
        Prefs(this).permsIntroDone = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun openAppSettings(msg: String) {
        // The toast is shown even if the settings screen then fails to open; that failure is
        // ignored without any message.
        toast(msg)
        try {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Every message uses the long duration, because several of them tell the user what to do next.
     */
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()
}
