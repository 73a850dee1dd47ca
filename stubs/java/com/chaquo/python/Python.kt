// Stand-in for Chaquopy's com.chaquo.python.Python: the real one embeds CPython in the app and cannot start off a
// phone. This one runs the modules of the folder in system property "balcao.python" (default src/main/python) in
// one `python3` child process (Debian's /usr/bin/python3 when present, for its python3-cryptography), started by
// start() and kept alive, speaking one JSON line per call over stdin/stdout. Only the members the app calls.
package com.chaquo.python

import java.io.BufferedReader
import java.io.File
import java.io.Writer
import org.json.JSONArray
import org.json.JSONObject

class Python private constructor(private val entrada: Writer, private val saida: BufferedReader) {

    /** Stand-in for Python.Platform, the type start() takes. */
    open class Platform

    /**
     * The module is imported in the child process, but the handle returned holds only its name,
     * whereas Chaquopy's PyObject wraps the module itself.
     */
    fun getModule(nome: String): PyObject {
        pedir(JSONObject().put("m", nome))
        return PyObject(nome, null)
    }

    /** Sends one request and returns the reply's "r", or throws the Python error as PyException. */
    @Synchronized
    internal fun pedir(pedido: JSONObject): String {
        entrada.write(pedido.toString() + "\n")
        entrada.flush()
        val linha = saida.readLine() ?: throw PyException("python3 ended")
        val resposta = JSONObject(linha)
        if (resposta.has("e")) throw PyException(resposta.getString("e"))
        return resposta.getString("r")
    }

    companion object {
        private var instancia: Python? = null

        @JvmStatic
        fun isStarted(): Boolean = instancia != null

        @JvmStatic
        @Synchronized
        fun start(platform: Platform) {
            if (instancia != null) throw IllegalStateException("Python already started")
            val pasta = File(System.getProperty("balcao.python") ?: "src/main/python").absolutePath
            val python3 = if (File("/usr/bin/python3").canExecute()) "/usr/bin/python3" else "python3"
            val processo = ProcessBuilder(python3, "-u", "-c", HOSPEDEIRO, pasta)
                .apply { environment()["PYTHONIOENCODING"] = "utf-8" }
                .start()
            // The child's stderr goes to System.err, line by line.
            Thread({
                processo.errorStream.bufferedReader().forEachLine { System.err.println(it) }
            }, "python3-stderr").apply { isDaemon = true }.start()
            Runtime.getRuntime().addShutdownHook(Thread { processo.destroy() })
            instancia = Python(
                processo.outputStream.bufferedWriter(Charsets.UTF_8),
                processo.inputStream.bufferedReader(Charsets.UTF_8),
            )
        }

        @JvmStatic
        fun getInstance(): Python = instancia ?: throw IllegalStateException("Python is not started")

        // Host: {"m": module} imports it; {"m", "f", "a"} calls module.f(*a) and answers {"r": str(result)};
        // an exception answers {"e": "Type: message"}, with its traceback on stderr. print() goes to stderr.
        private val HOSPEDEIRO = """
import importlib, json, sys, traceback
sys.path.insert(0, sys.argv[1])
saida, sys.stdout = sys.stdout, sys.stderr
for linha in sys.stdin:
    pedido = json.loads(linha)
    try:
        modulo = importlib.import_module(pedido["m"])
        resposta = {"r": str(getattr(modulo, pedido["f"])(*pedido["a"])) if "f" in pedido else ""}
    except BaseException as erro:
        traceback.print_exc()
        resposta = {"e": type(erro).__name__ + ": " + str(erro)}
    saida.write(json.dumps(resposta) + "\n")
    saida.flush()
"""
    }
}

/** Stand-in for Chaquopy's PyObject: a module (callAttr calls its function) or a returned value (toString). */
class PyObject internal constructor(private val modulo: String, private val valor: String?) {

    fun callAttr(nome: String, vararg args: Any?): PyObject {
        val pedido = JSONObject().put("m", modulo).put("f", nome).put("a", JSONArray(args.toList()))
        // The result arrives only as its str() text, so unlike Chaquopy, a returned value cannot
        // have its attributes called or be converted with toJava; arguments must also be
        // JSON-encodable.
        return PyObject(modulo, Python.getInstance().pedir(pedido))
    }

    override fun toString(): String = valor ?: "<module '$modulo'>"
}

/** Stand-in for Chaquopy's PyException: a Python exception reaching Java, with the Python message. */
class PyException(mensagem: String) : RuntimeException(mensagem)
