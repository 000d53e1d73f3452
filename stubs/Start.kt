/*
 * The start: runs the app in its host, Robolectric, which stands in for the Android device. It starts
 * the stub server (giving it the pairing code 4711 and one missed door ring), installs the keystore
 * stand-in, points the server setting at the stub, lets Robolectric create App and open the launcher
 * activity, and prints what the screen shows. With -Dpair=CODE it types CODE into the pairing form,
 * taps "Koppeln" and prints the screen that follows. Host holds the host's part that the tests share:
 * running the main looper and reading the screen.
 */
package de.rl29.intercom.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import de.rl29.intercom.Prefs
import de.rl29.intercom.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val stub = StubServer().apply { start() }
        try {
            stub.addPairingCode("4711")
            stub.end(stub.ringDoor())
            AndroidKeyStoreStub.install()
            val app = RuntimeEnvironment.getApplication()
            Prefs(app).server = stub.url
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, launch).setup().get()
            println("Stub-Sprechanlage: ${stub.url}, Kopplungscode 4711\n\n" + Host.screen(activity))
            val code = System.getProperty("pair") ?: return
            activity.findViewById<EditText>(R.id.code).setText(code)
            activity.findViewById<View>(R.id.btnPair).performClick()
            Host.idleUntil {
                activity.findViewById<TextView>(R.id.pairError).text.isNotEmpty() ||
                    activity.findViewById<ViewGroup>(R.id.calls).childCount > 0
            }
            println(Host.screen(activity))
        } finally {
            stub.stop()
        }
    }
}

object Host {
    /** Runs the main looper until [done] holds or [seconds] pass; background threads go on meanwhile. */
    fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The texts that the activity shows, one a line: fields as "hint: text", switches and buttons marked. */
    fun screen(a: Activity): String = StringBuilder().also { show(a.window.decorView, it) }.toString()

    private fun show(v: View, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is CompoundButton -> out.append("[${if (v.isChecked) "x" else " "}] ${v.text}\n")
            is Button -> out.append("[ ${v.text} ]\n")
            is EditText -> out.append("${v.hint}: ${v.text}\n")
            is TextView -> if (v.text.isNotBlank()) out.append("${v.text}\n")
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i), out)
        }
    }
}
