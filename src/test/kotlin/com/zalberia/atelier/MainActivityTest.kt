/*
 * Checks the activity's scanner bridge through the messenger the Dart side uses. Scanner codes and
 * failures reach the streams, demarrer and arreter broadcast requests, config reports readiness,
 * unknown methods are refused, and the receiver goes away when both streams end or the activity is
 * destroyed. Each test gets a fresh activity and separate lists.
 */
package com.zalberia.atelier

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val EVENTS = "zalberia/scan/events"
private const val ETATS = "zalberia/scan/etats"
private const val ECHEC = "android.bld.scan.action.RESULT_FAILED"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = RuntimeEnvironment.getApplication()
    private val controleur = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = controleur.get().flutterEngine!!.dartExecutor.binaryMessenger
    private val events = Recus()
    private val etats = Recus()
    private val reponses = Recus()

    private fun ecouter() = messenger.ecouter(EVENTS, events).also { messenger.ecouter(ETATS, etats) }

    private fun appeler(methode: String) = messenger.appeler("zalberia/scan/methodes", methode, reponses)

    /**
     * Broadcasts are delivered on the main looper, so it is drained before assertions read the
     * lists.
     */
    private fun diffuser(intent: Intent) {
        application.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unCodeLuArriveALInterface() {
        ecouter()
        diffuser(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "  X1 "))
        diffuser(Intent("scan.rcv.message").putExtra("barcode", "B2".toByteArray()))
        diffuser(Intent("scan.rcv.message").putExtra("barcodeData", "   "))
        // Spaces are trimmed, the byte-array extra is read as text, and the blank code yields no
        // event, so two of three broadcasts arrive.
        assertEquals(listOf("X1", "B2"), events)
    }

    @Test
    fun unEchecArriveALInterface() {
        ecouter()
        diffuser(Intent(ECHEC))
        // A failure goes to the state stream as echec and not to the code stream.
        assertEquals(listOf("echec"), etats)
        assertEquals(emptyList<Any?>(), events)
    }

    @Test
    fun demarrerEtArreterDiffusentLaDemande() {
        appeler("demarrer")
        appeler("arreter")
        // Both calls answer true and each sends one broadcast, in call order, with no stream
        // listening.
        assertEquals(listOf(true, true), reponses)
        assertEquals(listOf("android.bld.scan.action.START_DECODE", "android.bld.scan.action.STOP_DECODE"),
            shadowOf(application).broadcastIntents.map { it.action })
    }

    @Test
    fun leDiagnosticDitSiLeLecteurEstPret() {
        appeler("config")
        listOf("com.honeywell.decode", "com.autre", "com.b.scan")
            .forEach { shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
        appeler("config")
        Settings.Global.putString(application.contentResolver, "scan_output", "5")
        appeler("config")
        val diagnostics = reponses.map { it as Map<*, *> }
        // With no package the reason is aucun_moteur; with scanner packages but no scan_output it
        // is mode_clavier; once scan_output is 5 it is empty and pret turns true.
        assertEquals(listOf("aucun_moteur", "mode_clavier", ""), diagnostics.map { it["raison"] })
        assertEquals(listOf(false, false, true), diagnostics.map { it["pret"] })
        // Only the two scanner packages are listed, in this order, and com.autre is left out.
        assertEquals(listOf("com.b.scan", "com.honeywell.decode"), diagnostics[1]["paquets_scan"])
    }

    @Test
    fun uneMethodeInconnueNEstPasImplementee() {
        appeler("inconnue")
        assertEquals(listOf("non implémentée"), reponses)
    }

    @Test
    fun lEcouteCesseQuandLesDeuxFluxSontAnnulesOuLActiviteDetruite() {
        ecouter()
        messenger.annuler(EVENTS)
        diffuser(Intent(ECHEC))
        // Cancelling only the code stream keeps the receiver, since failures still reach the state
        // stream.
        assertEquals(listOf("echec"), etats)
        messenger.annuler(ETATS)
        // Cancelling the second stream unregisters the receiver.
        assertEquals(0, shadowOf(application).registeredReceivers.size)
        ecouter()
        controleur.destroy()
        // Destroying the activity while both streams listen also unregisters it.
        assertEquals(0, shadowOf(application).registeredReceivers.size)
    }
}
