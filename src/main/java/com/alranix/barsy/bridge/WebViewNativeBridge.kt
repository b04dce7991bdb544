/*
 * Exposes @NativeCall-annotated Kotlin functions of registered JSInterface objects to JavaScript
 * in a WebView, and lets native code call back into JavaScript functions. Registering an interface
 * scans it by reflection and generates a JS object of stub functions. Each stub packs its
 * arguments into a JSON call object and passes it to a method of the JS-side bridge object, chosen
 * by the call type. nativeCall decodes that JSON, converts each argument to the declared Kotlin
 * parameter type, invokes the function reflectively and returns an Answer as JSON. Promises work
 * in both directions: a returned Promise is settled later through a JS function binding, and async
 * calls into JS wait in pendingPromises under an id until finishPromise arrives.
 */
package com.alranix.barsy.bridge

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.reflect.TypeToken
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.KVariance
import kotlin.reflect.full.isSuperclassOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.superclasses

/**
 * The bridge object is registered as a JS global under name. Every generated script refers to that
 * global by the same bare identifier, so name must be a valid JS identifier.
 */
open class WebViewNativeBridge (
    private val context: Context,
    private val webView: WebView,
    private val name: String = "WebViewNativeBridge")
    : IWebViewNativeBridge {
    init {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, name)
    }

    /**
     * Keyed by JSInterface.name. Adding a second interface with the same name replaces the first
     * one in both the native map and the generated JS map.
     */
    private val interfaces: MutableMap<String, JSInterfaceData> = mutableMapOf()
    private val executor = Executors.newCachedThreadPool()
    /**
     * Maps a pending id to its promise and to the KClass that the JS result is decoded into. Every
     * read and write is done under synchronized(this).
     */
    private val pendingPromises = mutableMapOf<Long, Pair<Promise<*>, KClass<*>>>()
    /**
     * Run in insertion order each time JS calls nativeAfterInitialize.
     */
    private val afterInitializeListeners = mutableListOf<() -> Unit>()
    private val currentPendingPromiseID = AtomicLong(0L)

    private val gson = Gson()

    @JavascriptInterface
    override fun init() {
        val initScript: String = readInitScript()
        val interfacesJS: String = createInterfacesJS()
        executeJavaScript("$initScript;initWebViewNativeBridge($name,$interfacesJS);")
    }

    /**
     * Delegates to each interface's dispose. Entries stay in the map, so the interfaces are still
     * reachable by later calls.
     */
    override fun dispose() = interfaces.forEach { it.value.jsInterface.dispose() }

    private fun readInitScript(): String {
        return context.assets.open("bridge.js").bufferedReader().use { it.readText() }
    }

    fun addAfterInitializeListener(block: ()->Unit) {
        afterInitializeListeners.add(block)
    }

    /**
     * Scanning and validation run first, so an interface with duplicate or invalid functions
     * throws before it is stored. The script replaces the JS map only if the JS side is already
     * initialized; otherwise init delivers the map later.
     */
    fun <T : JSInterface> addJSInterface(jsInterface: T) : T {
        val nativeCalls = findAndMapNativeCalls(jsInterface)
        interfaces[jsInterface.name] = JSInterfaceData(jsInterface.name, jsInterface, nativeCalls)

        val interfacesJS: String = createInterfacesJS()

        executeJavaScript("if ($name.initialized) {$name.interfaces=$interfacesJS}")

        return jsInterface
    }

    @JavascriptInterface
    fun nativeAfterInitialize() {
        afterInitializeListeners.forEach { it() }
    }

    @JavascriptInterface
    fun nativeCall(callAsString: String) : String {
        try {
            val call = gson.fromJson(
                callAsString,
                Call::class.java
            )

            val jsInterfaceData = findInterfaceData(call.interfaceName)
            val function = findInterfaceFunction(jsInterfaceData, call.functionName)
            // KFunction.call on a member function needs the receiver as its first argument,
            // followed by the converted value arguments in declaration order.
            val originalFunctionParameters = listOf(jsInterfaceData.jsInterface) + createArgList(call, function)

            val answer = function.call(*originalFunctionParameters.toTypedArray())
            return when {
                // A Promise result returns an empty Answer right away. The real value reaches JS
                // later through the callback bound in handlePromise.
                answer is Promise<*> -> {
                    handlePromise(answer, call)
                    gson.toJson(Answer())
                }
                answer is Unit -> gson.toJson(Answer())
                else -> {
                    // Any other result, null included (Gson turns it into JsonNull), is sent with
                    // isVoid = false, so JS can tell a null value apart from a void return.
                    val answerJsonObject = gson.toJsonTree(answer)
                    gson.toJson(Answer(isVoid = false, value = answerJsonObject))
                }
            }
        } catch (e: Exception) {
            val error = Error.create(e)
            Log.e(WebViewNativeBridge::class.qualifiedName, error.nativeStack ?: error.message)
            return gson.toJson(Answer(error = error))
        }
    }

    @JavascriptInterface
    fun finishPromise(promiseBinding: Long, answerAsString: String) {
        val answer: Answer = gson.fromJson(answerAsString, Answer::class.java)
        val (pendingPromise, answerKClass) = synchronized(this) {
            // The entry is removed as it is read, so each id settles at most once. An unknown or
            // already finished id makes the !! throw NullPointerException.
            pendingPromises[promiseBinding]!!.also { pendingPromises.remove(promiseBinding) }
        }
        @Suppress("UNCHECKED_CAST")
        val promise = pendingPromise as Promise<Any?>

        // Resolution and rejection run on the cached pool, so promise callbacks do not execute on
        // the JS-interface thread.
        executor.execute {
            if (answer.error != null) {
                promise.reject(answer.error.toException())
                return@execute
            }

            // A Unit result type resolves with Unit, and whatever value JS sent is ignored.
            if (answerKClass == Unit::class) {
                promise.resolve(Unit)
                return@execute
            }

            // Only the raw KClass is stored, so Gson decodes without the type arguments of the
            // declared result.
            val answerObject: Any? = gson.fromJson(answer.value, answerKClass.java)
            promise.resolve(answerObject)
        }
    }

    internal fun removeFunctionBinding(jsf: JSBoundFunction) {
        executeJavaScript("$name.removeFunctionBinding(${jsf.binding})")
    }

    internal fun callBoundFunction(jsf: JSBoundFunction, vararg arg: Any?) {
        // Each argument is JSON-encoded and the list gets a leading comma. For (1, "x") this gives
        // ,1,"x", which yields executeBoundFunction(7,1,"x"). With no arguments the prefix alone
        // gives executeBoundFunction(7,), a trailing comma that JS accepts.
        val args = arg.map { gson.toJson(it) }.joinToString(",", ",")
        executeJavaScript("$name.executeBoundFunction(${jsf.binding}$args)")
    }

    internal fun <R> callBoundFunctionAsync(jsf: JSAsyncBoundFunction<R>, vararg arg: Any?): Promise<R> {
        val args = arg.map { gson.toJson(it) }.joinToString(",", ",")
        val promise = Promise<R>()

        // Ids come from an atomic counter, so each pending promise in this bridge gets its own
        // key. The map is written under the same lock finishPromise reads it with.
        val id = currentPendingPromiseID.getAndIncrement()
        synchronized(this) { pendingPromises[id] = Pair(promise, jsf.kClass) }

        // The id is passed to JS so that the later finishPromise call can find this promise and
        // its result class.
        executeJavaScript("$name.executeBoundFunctionAsync(${jsf.binding},$id$args)")
        return promise
    }

    /**
     * The Promise is settled by wrapping the JS callback binding that came with the call and
     * sending it a single Answer through callAndClose. If a Promise-returning call arrives without
     * a binding, the !! throws, and nativeCall catches it as an error Answer.
     */
    private fun handlePromise(promise: Promise<*>, call: Call) {
        val functionBinding: Long = call.promiseFunctionBinding!!
        val jsFunction = JSFunction1<Any>(this, functionBinding)
        promise.then { answer ->
            val jsAnswer = when (answer) {
                is Unit -> Answer()
                else -> Answer(isVoid = false, value = gson.toJsonTree(answer))
            }
            jsFunction.callAndClose(jsAnswer)
        }.catch { error ->
            val jsError = Error.create(error)
            jsFunction.callAndClose(Answer(error = jsError))
        }
    }

    /**
     * For interface cam with function shot, this produces {"cam":{"shot":(a)=>{...}}}. The result
     * is a JS object literal, not a quoted string.
     */
    private fun createInterfacesJS(): String =
        interfaces.values.joinToString(
            separator = ",",
            prefix = "{",
            postfix = "}") { jsInterface ->
            """"${jsInterface.name}":${createFunctionsJS(jsInterface)}"""
        }

    private fun createFunctionsJS(jsInterfaceData: JSInterfaceData): String =
        jsInterfaceData.nativeCalls.values.joinToString(
            separator = ",",
            prefix = "{",
            postfix = "}") { function ->
            """"${function.name}":${createFunctionJS(jsInterfaceData, function)}"""
        }

    /**
     * The generated arrow function takes one parameter per value parameter of the Kotlin function.
     * Its body returns whatever the chosen bridge method returns, so the stub's JS return type
     * depends on the call type.
     */
    private fun createFunctionJS(jsInterfaceData: JSInterfaceData, function: KFunction<*>): String {
        val callAnnotation: NativeCall = function.annotations.filterIsInstance<NativeCall>().first()
        val functionParameters = function.parameters.filter { it.kind == KParameter.Kind.VALUE }
        // Parameters are named by index from 'a'. Two parameters give "a,b", and those same names
        // fill the arguments array.
        val parameters = functionParameters.indices.map { ('a'.code + it).toChar() }.joinToString(",")

        val methodName = when (callAnnotation.value) {
            CallType.FULL_SYNC -> "nativeCallFullSync"
            CallType.WEB_PROMISE -> "nativeCallWebPromise"
            CallType.FULL_PROMISE -> "nativeCallFullPromise"
        }

        // Newlines are removed and whitespace runs are collapsed so the stub fits inline in a
        // one-line script.
        return """
        ($parameters)=>{
            const call={
                "interfaceName":"${jsInterfaceData.name}",
                "functionName":"${function.name}",
                "arguments":[$parameters]
            };
            return $name.$methodName(call);
        }
        """.trimIndent().replace("\n", "").replace(Regex("""\s+"""), " ")
    }

    private fun createArgList(call: Call, function: KFunction<*>): List<Any?> {
        val callArguments: List<JsonElement> = call.arguments
        val functionParameters = function.parameters.filter { it.kind == KParameter.Kind.VALUE }
        // The counts must match exactly, so Kotlin default values are never filled in for
        // arguments that JS leaves out.
        if (callArguments.size != functionParameters.size) throw IllegalStateException("Error parsing arguments!")

        return functionParameters.mapIndexed { index, parameter ->
            parseFromJson(callArguments[index], parameter.type)
        }
    }

    /**
     * A JSON null becomes null before the type is looked at, whatever the parameter's nullability.
     * Bound-function parameters arrive as numeric bindings. Other primitives are converted by
     * their declared class, and objects and arrays go through Gson with the full generic type.
     */
    private fun parseFromJson(jsonElement: JsonElement, kType: KType): Any? {
        if (jsonElement.isJsonNull) return null

        if (JSBoundFunction::class.isSuperclassOf(kType.kClass)) {
            return createBoundFunction(jsonElement, kType)
        }

        return when {
            jsonElement.isJsonPrimitive -> parseJsonPrimitive(jsonElement, kType)
            else -> parseJsonWithType(jsonElement, kType)
        }
    }

    /**
     * The last type argument is taken as the result type, so JSAsyncFunction1<String, Int> yields
     * Int::class. Star and in/out projections are rejected.
     */
    private fun createBoundFunctionKClass(type: KType) : KClass<out Any> {
        val resultTypeArgument = type.arguments.last()
        val resultType = resultTypeArgument.type

        if (resultTypeArgument.variance != KVariance.INVARIANT)
            throw IllegalStateException("Unsupported variance!")

        return resultType!!.kClass
    }

    private fun createBoundFunction(json: JsonElement, kType: KType): JSBoundFunction {
        val type = kType.kClass
        val binding = json.asLong
        // The match is on the exact class, so a subclass of any listed function type falls through
        // to the exception.
        return when (type) {
            JSFunction::class -> JSFunction(this, binding)
            JSFunction1::class -> JSFunction1<Any>(this, binding)
            JSFunction2::class -> JSFunction2<Any, Any>(this, binding)
            JSAsyncFunction0::class -> {
                val kClass = createBoundFunctionKClass(kType)
                JSAsyncFunction0<Any>(this, binding, kClass)
            }
            JSAsyncFunction1::class -> {
                val kClass = createBoundFunctionKClass(kType)
                JSAsyncFunction1<Any, Any>(this, binding, kClass)
            }
            JSAsyncFunction2::class -> {
                val kClass = createBoundFunctionKClass(kType)
                JSAsyncFunction2<Any, Any, Any>(this, binding, kClass)
            }
            else -> throw IllegalStateException("Unknown function class!")
        }
    }

    private fun parseJsonWithType(jsonElement: JsonElement, kType: KType): Any {
        val type: Type = createType(kType)
        return gson.fromJson(jsonElement, type)
    }

    /**
     * javaObjectType turns Int into Integer, which generic arguments need. The method recurses, so
     * Map<String, List<Int>> becomes a parameterized Map whose value type is List<Integer>.
     */
    private fun createType(kType: KType): Type {
        val kClazz: KClass<*> = kType.kClass
        val type: Type = TypeToken.get(kClazz.javaObjectType).type

        if (kType.arguments.isEmpty()) return type

        val types: Array<Type> = kType.arguments.map {
            if (it.variance != KVariance.INVARIANT)
                throw IllegalStateException("Unsupported variance!")
            createType(it.type!!)
        }.toTypedArray()

        return TypeToken.getParameterized(type, *types).type
    }

    private fun parseJsonPrimitive(jsonElement: JsonElement, type: KType): Any? {
        return when (type.kClass) {
            String::class -> jsonElement.asString
            // Only the first character of the string is used, and an empty string throws an index
            // exception.
            Char::class -> jsonElement.asString[0]
            Number::class -> jsonElement.asNumber
            Short::class -> jsonElement.asShort
            Byte::class -> jsonElement.asByte
            Int::class -> jsonElement.asInt
            Long::class -> jsonElement.asLong
            Float::class -> jsonElement.asFloat
            Double::class -> jsonElement.asDouble
            Boolean::class -> jsonElement.asBoolean
            BigInteger::class -> jsonElement.asBigInteger
            BigDecimal::class -> jsonElement.asBigDecimal
            // A Map parameter sent as a JSON primitive must be a string containing a JSON object.
            // It is parsed into Map<String?, String?>.
            Map::class -> gson.fromJson(jsonElement.asString, object : TypeToken<Map<String?, String?>?>() {}.type)
            // An enum constant arrives as its JSON name; Gson maps it, @SerializedName included.
            else -> if (type.kClass.java.isEnum) gson.fromJson<Any>(jsonElement, createType(type))
                else throw IllegalStateException("Can't parse type $type")
        }
    }

    private fun findInterfaceData(interfaceName: String): JSInterfaceData {
        val jsInterfaceData = interfaces[interfaceName]

        if (jsInterfaceData == null) {
            throw NoSuchMethodException(
                "Unable to find interface $interfaceName!"
            )
        }

        return jsInterfaceData
    }

    private fun findInterfaceFunction(jsInterfaceData: JSInterfaceData, functionName: String): KFunction<*> {
        val function = jsInterfaceData.nativeCalls[functionName]
        if (function == null) {
            throw NoSuchMethodException(
                "Unable to find method $functionName of interface ${jsInterfaceData.name} with a @NativeCall annotation!"
            )
        }
        return function
    }

    private fun findAndMapNativeCalls(jsInterface: JSInterface) : Map<String, KFunction<*>> {
        // memberFunctions is read from each superclass and from the class itself, so an inherited
        // annotated function appears twice; copies with the same name and parameter types are one.
        val allInterfaces = (jsInterface::class.superclasses + jsInterface::class)

        val allNativeCalls = allInterfaces
            .asSequence()
            .map { it.memberFunctions }
            .flatten()
            .distinctBy { it.name to it.parameters.drop(1).map { p -> p.type } }
            .filter { it.annotations.any { a -> a is NativeCall } }
            .map { it.name to it }
            .toList()

        // Only distinct values
        val distinctedNativeCalls = allNativeCalls.distinctBy { it.first }

        // Overloads with the same name but different parameter types survive the first distinctBy
        // and collide here. Two annotated send(Int) and send(String) functions, for example, are
        // reported as [send].
        if (allNativeCalls.size != distinctedNativeCalls.size)
            throw IllegalStateException("Duplicate function definitions found ${(allNativeCalls - distinctedNativeCalls).map { it.first }.distinct()}")

        distinctedNativeCalls.forEach { validateFunction(it.second) }

        return distinctedNativeCalls.toMap()
    }

    /**
     * Only FULL_PROMISE functions have their return type checked, and it must be exactly Promise.
     * Parameters of every call type are checked for variance.
     */
    private fun validateFunction(function: KFunction<*>) {
        val callAnnotation: NativeCall = function.annotations.filterIsInstance<NativeCall>().first()

        if (callAnnotation.value == CallType.FULL_PROMISE && function.returnType.kClass != Promise::class) {
            throw IllegalStateException("Functions with the ${CallType.FULL_PROMISE} call type must return a promise object! " +
                    "${function.name} has a wrong return type!")
        }

        function.parameters
            .filter { it.kind == KParameter.Kind.VALUE }
            .forEach { validateType(function, it.type) }
    }

    private fun validateType(function: KFunction<*>, type: KType) {
        // The check recurses through nested type arguments, so List<List<out Foo>> fails. Star
        // projections have a null variance and are skipped here.
        if (type.arguments.mapNotNull { it.variance }.any { it != KVariance.INVARIANT })
            throw IllegalStateException("Unsupported variance in function ${function.name} ${type.kClass.simpleName}")

        type.arguments.mapNotNull { it.type }.forEach { validateType(function, it) }
    }

    /**
     * WebView accepts evaluateJavascript only on the UI thread. The result callback is empty, so
     * script results and script errors are discarded.
     */
    private fun executeJavaScript(js: String) = doInMainThread {
        webView.evaluateJavascript(js) {}
    }

    /**
     * Decoded from the JSON call object built by the generated stubs. promiseFunctionBinding is
     * read only when the invoked function returns a Promise.
     */
    private data class Call(
        val interfaceName: String,
        val functionName: String,
        val arguments: List<JsonElement>,
        val promiseFunctionBinding: Long?,
    )

    @Suppress("ArrayInDataClass")
    data class Answer(
        val error: Error? = null,
        val isVoid: Boolean? = true,
        val value: JsonElement = JsonNull.INSTANCE,
    )

    data class Error(
        val message: String,
        val name: String,
        val code: String?,
        val nativeStack: String?,
        val jsStack: String?,
    ) {
        companion object {
            /**
             * Reflective invocation wraps the target's exception in InvocationTargetException.
             * Unwrapping it means the reported message, code and stack belong to the exception
             * that was actually thrown.
             */
            fun create(throwable: Throwable) : Error {
                var exception = throwable
                if (exception is InvocationTargetException)
                    exception = exception.targetException

                // If the exception has no message, the class name is used, so message is never
                // null.
                val message = exception.message ?: exception::class.simpleName ?: exception.javaClass.simpleName
                val name: String
                val code: String?

                if (exception is BridgeException) {
                    name = "BridgeError"
                    code = exception.code
                } else {
                    name = "Error"
                    code = "UNEXPECTED"
                }

                val nativeStack = exception.stackTraceToString()
                return Error(message, name, code, nativeStack, null)
            }
        }

        /**
         * An error without a code becomes a plain RuntimeException. Errors built by create always
         * carry a code, either the BridgeException's code or UNEXPECTED.
         */
        fun toException() : Throwable =
            if (code != null) BridgeException(code, message, null)
                else RuntimeException(message)

    }
}
