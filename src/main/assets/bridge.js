// Page side of WebViewNativeBridge (bridge/WebViewNativeBridge.kt). The bridge's init() evaluates
// this file followed by `initWebViewNativeBridge(<bridge>, <interfaces>)`, at every page start and
// whenever the page calls <bridge>.init() itself, so evaluating it again is harmless: a repeated
// call only replaces `interfaces`.
//
// Ready: once set up, <bridge>.initialized is true and window receives the event
// "native-bridge-ready" (detail: the bridge). A page checks `initialized` first and otherwise waits
// for the event; then it calls e.g. WebViewNativeBridge.interfaces.host.getHostInfo().
function initWebViewNativeBridge(bridge, interfaces) {
    bridge.interfaces = interfaces;
    if (bridge.initialized) return;

    // Functions handed to native are kept here under numeric ids (one counter per page).
    var bindings = {};
    var nextBinding = 1;

    function bind(fn) {
        var id = nextBinding++;
        bindings[id] = fn;
        return id;
    }

    function toError(e) {
        var error = new Error(e.message);
        error.name = e.name;
        error.code = e.code;
        error.nativeStack = e.nativeStack;
        return error;
    }

    // Sends the call and returns the parsed Answer {isVoid, value?, error?}.
    function call(c) {
        c.arguments = c.arguments.map(function (a) { return typeof a === "function" ? bind(a) : a; });
        return JSON.parse(bridge.nativeCall(JSON.stringify(c)));
    }

    bridge.nativeCallFullSync = function (c) {
        var answer = call(c);
        if (answer.error) throw toError(answer.error);
        return answer.value;
    };

    bridge.nativeCallWebPromise = function (c) {
        return new Promise(function (resolve) { resolve(bridge.nativeCallFullSync(c)); });
    };

    // Native answers later by calling the bound function once with an Answer object.
    bridge.nativeCallFullPromise = function (c) {
        return new Promise(function (resolve, reject) {
            var id = bind(function (answer) {
                if (answer.error) reject(toError(answer.error));
                else resolve(answer.value);
            });
            c.promiseFunctionBinding = id;
            var answer = call(c);
            if (answer.error) {
                delete bindings[id];
                reject(toError(answer.error));
            }
        });
    };

    bridge.executeBoundFunction = function (id, ...args) {
        var fn = bindings[id];
        if (!fn) return;
        try {
            fn(...args);
        } catch (e) {
            console.error(e);
        }
    };

    function errorAnswer(e) {
        var err = e || {};
        return {error: {
            message: String(err.message !== undefined ? err.message : e),
            name: err.name || "Error",
            code: err.code || null,
            jsStack: err.stack || null
        }};
    }

    // Always answers finishPromise(promiseId) once: with the (awaited) result or with the error.
    bridge.executeBoundFunctionAsync = function (id, promiseId, ...args) {
        new Promise(function (resolve) {
            var fn = bindings[id];
            if (!fn) throw new Error("Unknown function binding " + id);
            resolve(fn(...args));
        }).then(function (value) {
            return {isVoid: value === undefined, value: value};
        }, errorAnswer).then(function (answer) {
            var json;
            try {
                json = JSON.stringify(answer);
            } catch (e) {
                json = JSON.stringify(errorAnswer(e));
            }
            bridge.finishPromise(promiseId, json);
        });
    };

    bridge.removeFunctionBinding = function (id) {
        delete bindings[id];
    };

    bridge.initialized = true;
    window.dispatchEvent(new CustomEvent("native-bridge-ready", {detail: bridge}));
    bridge.nativeAfterInitialize();
}
