// The page side of the native bridge (__Native__ in NativeWebView).
// The native side calls:
//   iTek.__html5_reg(module, "m1,m2,")      offer module.m1(...), module.m2(...) to the page
//   iTek.__html5_evt(event)                 an event (e.g. 'H5Ready')
//   iTek.__html5_cb(callbackId, status, data)  the answer to a call; status success|error|fail|timeout|offline
// A page calls iTek.<module>.<method>(arg0, arg1, ..., callback); the arguments go to the native
// plugin as params {arg_0, arg_1, ...}. callback is a function(status, data) or an object
// {success: fn(data), error: fn, fail: fn, timeout: fn, offline: fn}.
// iTek.on(event, fn) listens for an event.
(function (w) {
    var iTek = w.iTek || {};
    var callbacks = {};
    var listeners = {};
    var seq = 0;

    function call(module, method, args) {
        var callback = null;
        var last = args[args.length - 1];
        if (typeof last === 'function' || (last && typeof last === 'object' && isHandlers(last))) {
            callback = args.pop();
        }
        var params = {};
        for (var i = 0; i < args.length; i++) {
            params['arg_' + i] = args[i];
        }
        var callbackId = null;
        if (callback) {
            callbackId = 'cb' + (++seq);
            callbacks[callbackId] = callback;
        }
        return w.__Native__.invoke(module, method, JSON.stringify({callbackId: callbackId, params: params}));
    }

    function isHandlers(o) {
        return typeof o.success === 'function' || typeof o.error === 'function' || typeof o.fail === 'function'
            || typeof o.timeout === 'function' || typeof o.offline === 'function';
    }

    iTek.__html5_reg = function (module, methods) {
        var target = iTek[module] || (iTek[module] = {});
        String(methods || '').split(',').forEach(function (method) {
            if (method) {
                target[method] = function () {
                    return call(module, method, Array.prototype.slice.call(arguments));
                };
            }
        });
    };

    iTek.__html5_cb = function (callbackId, status, data) {
        var callback = callbacks[callbackId];
        if (!callback) {
            return;
        }
        delete callbacks[callbackId];
        if (typeof callback === 'function') {
            callback(status, data);
        } else if (typeof callback[status] === 'function') {
            callback[status](data);
        }
    };

    iTek.on = function (event, fn) {
        (listeners[event] || (listeners[event] = [])).push(fn);
        var fnid = 'evt' + (++seq);
        w.__Native__.event(event, fnid);
    };

    iTek.__html5_evt = function (event, data) {
        (listeners[event] || []).forEach(function (fn) {
            fn(data);
        });
    };

    iTek.close = function () {
        w.__Native__.close();
    };

    w.iTek = iTek;
})(window);
