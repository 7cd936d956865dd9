/*
 * Drives the activity under Robolectric as the Dart side would, against a fake scanner, and prints
 * what comes back. It seeds the package list and the scan_output setting that config reads, then
 * listens on both streams and calls config, demarrer and arreter, gathering events, states and
 * replies in one Recus in arrival order.
 */
package com.zalberia.atelier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ce que reçoit le côté Dart, dans l'ordre : événements et réponses. */
class Recus : ArrayList<Any?>(), EventChannel.EventSink, MethodChannel.Result {
    override fun success(event: Any?) { add(event) }
    override fun notImplemented() { add("non implémentée") }
}

/** Démarrage, sous Robolectric : joue le lecteur, qui diffuse les codes de -Dcodes=..., et l'interface Dart. */
@RunWith(RobolectricTestRunner::class)
class Exemple {

    @Test
    fun demarrer() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.exemple.scan" })
        Settings.Global.putString(application.contentResolver, "scan_output", "5")
        application.registerReceiver(object : BroadcastReceiver() {
            // The fake scanner answers the start request with one scan broadcast per
            // comma-separated code in the codes property, each under the barcodeData extra.
            override fun onReceive(context: Context?, intent: Intent?) = System.getProperty("codes", "").split(",").forEach {
                application.sendBroadcast(Intent("scan.rcv.message").putExtra("barcodeData", it))
            }
        }, IntentFilter("android.bld.scan.action.START_DECODE"), Context.RECEIVER_EXPORTED)

        // setup() runs onCreate, where the activity builds its engine, so the engine is set by
        // here.
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
        val recus = Recus()
        listOf("zalberia/scan/events", "zalberia/scan/etats").forEach { messenger.ecouter(it, recus) }
        listOf("config", "demarrer", "arreter").forEach {
            messenger.appeler("zalberia/scan/methodes", it, recus)
            // Draining the main looper after each call delivers the start broadcast, and the codes
            // it triggers, before the next call.
            shadowOf(Looper.getMainLooper()).idle()
        }
        recus.forEach(::println)
    }
}
