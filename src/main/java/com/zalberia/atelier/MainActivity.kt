package com.zalberia.atelier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Activité principale de l’application.
 *
 * Le lecteur de codes-barres diffuse le code lu via un Intent Android que cette
 * activité capte, puis relaie à l’interface Flutter par un EventChannel.
 */
class MainActivity : FlutterActivity() {

    companion object {
        private const val CANAL_EVENEMENTS = "zalberia/scan/events"
        private const val CANAL_ETATS = "zalberia/scan/etats"
        private const val CANAL_METHODES = "zalberia/scan/methodes"
    }

    // Actions Intent écoutées pour recevoir un code lu.
    private val actions = listOf(
        "scan.rcv.message",
        "android.bld.scan.action.RESULT_INPUT",
        "com.bld.scan.action.SCAN_RESULT",
        "android.intent.ACTION_DECODE_DATA",
        "com.honeywell.decode.intent.action.EDIT_DATA",
    )

    /** Émis quand le décodage échoue : le lecteur n'a pas produit de donnée. */
    private val actionEchec = "android.bld.scan.action.RESULT_FAILED"

    // Clés où le code lu peut figurer dans l'extra de l'Intent.
    private val cles = listOf(
        "barcodeData",
        "barcode_string",
        "data",
        "scannerdata",
        "com.honeywell.decode.intent.extra.BARCODE_DATA",
    )

    private var events: EventChannel.EventSink? = null
    private var etats: EventChannel.EventSink? = null
    private var receiver: BroadcastReceiver? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        EventChannel(messenger, CANAL_EVENEMENTS).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                events = sink
                enregistrerRecepteur()
            }

            override fun onCancel(arguments: Any?) {
                events = null
                if (etats == null) retirerRecepteur()
            }
        })

        // Un canal séparé porte l'état du décodage.
        EventChannel(messenger, CANAL_ETATS).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                etats = sink
                enregistrerRecepteur()
            }

            override fun onCancel(arguments: Any?) {
                etats = null
                if (events == null) retirerRecepteur()
            }
        })

        MethodChannel(messenger, CANAL_METHODES).setMethodCallHandler { appel, reponse ->
            when (appel.method) {
                "demarrer" -> {
                    // Diffusion Android demandant au lecteur intégré de lancer le décodage.
                    envoyer("android.bld.scan.action.START_DECODE")
                    reponse.success(true)
                }
                "arreter" -> {
                    envoyer("android.bld.scan.action.STOP_DECODE")
                    reponse.success(true)
                }
                "config" -> reponse.success(diagnostic())
                else -> reponse.notImplemented()
            }
        }
    }

    /** Émet une diffusion ; une erreur d'envoi est capturée dans le résultat. */
    private fun envoyer(action: String): Result<Unit> = runCatching {
        sendBroadcast(Intent(action))
    }

    /**
     * Synthèse du lecteur intégré : paquets de scan installés, valeur du réglage
     * « scan_output » de Settings.Global et état qui en découle.
     */
    private fun diagnostic(): Map<String, Any?> {
        // Paquets installés dont le nom évoque un moteur de scan.
        val paquets = runCatching {
            packageManager.getInstalledPackages(0).map { it.packageName }
                .filter { it.contains("scan", true) || it.contains("honeywell", true) }
                .sorted()
        }.getOrElse { emptyList() }

        // La valeur « 5 » indique une sortie par diffusion plutôt qu'en mode clavier.
        val sortie = runCatching {
            Settings.Global.getString(contentResolver, "scan_output")
        }.getOrNull()
        val moteur = paquets.isNotEmpty()
        val diffusion = sortie == "5"

        return mapOf(
            "actions" to actions,
            "cles" to cles,
            "modele" to Build.MODEL,
            "fabricant" to Build.MANUFACTURER,
            "paquets_scan" to paquets,
            "moteur_present" to moteur,
            "sortie" to (sortie ?: ""),
            "diffusion" to diffusion,
            "pret" to (moteur && diffusion),
            "raison" to when {
                !moteur -> "aucun_moteur"
                !diffusion -> "mode_clavier"
                else -> ""
            },
        )
    }

    private fun enregistrerRecepteur() {
        if (receiver != null) return
        val recepteur = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == actionEchec) {
                    // Le décodage a avorté : le lecteur n'a rien produit.
                    etats?.success("echec")
                    return
                }
                val code = extraireCode(intent)
                if (!code.isNullOrBlank()) {
                    events?.success(code.trim())
                }
            }
        }
        val filtre = IntentFilter().apply {
            actions.forEach { addAction(it) }
            addAction(actionEchec)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(recepteur, filtre, RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(recepteur, filtre)
        }
        receiver = recepteur
    }

    private fun retirerRecepteur() {
        receiver?.let {
            try { unregisterReceiver(it) } catch (_: IllegalArgumentException) {}
        }
        receiver = null
    }

    private fun extraireCode(intent: Intent?): String? {
        if (intent == null) return null
        for (cle in cles) {
            val valeur = intent.getStringExtra(cle)
            if (!valeur.isNullOrBlank()) return valeur
        }
        val octets = intent.getByteArrayExtra("barcode")
        if (octets != null) {
            val texte = String(octets)
            if (texte.isNotBlank()) return texte
        }
        return intent.dataString
    }

    override fun onDestroy() {
        retirerRecepteur()
        super.onDestroy()
    }
}
