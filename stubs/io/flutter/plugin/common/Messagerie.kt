// Tient lieu du moteur Flutter, indisponible ici : la messagerie achemine chaque écoute,
// annulation ou appel du côté Dart vers le gestionnaire inscrit sous le nom du canal.
package io.flutter.plugin.common

class BinaryMessenger {
    private val gestionnaires = HashMap<String, Any>()

    internal fun inscrire(canal: String, gestionnaire: Any) { gestionnaires[canal] = gestionnaire }

    private fun flux(canal: String) = gestionnaires[canal] as? EventChannel.StreamHandler

    // Le côté Dart : écoute d'un flux, fin de l'écoute, appel d'une méthode.
    fun ecouter(canal: String, sink: EventChannel.EventSink) = flux(canal)?.onListen(null, sink)

    fun annuler(canal: String) = flux(canal)?.onCancel(null)

    fun appeler(canal: String, methode: String, reponse: MethodChannel.Result) =
        (gestionnaires[canal] as? MethodChannel.MethodCallHandler)?.onMethodCall(MethodCall(methode), reponse)
            ?: reponse.notImplemented()
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler) = messenger.inscrire(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, sink: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.inscrire(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

class MethodCall(val method: String)
