// The global console: GlobalA loads this module through require and exposes its exports as console.
function line(args) {
    return Array.prototype.map.call(args, String).join(" ");
}

exports.log = function () {
    java.lang.System.out.println(line(arguments));
};
exports.info = exports.log;

exports.warn = function () {
    java.lang.System.err.println(line(arguments));
};
exports.error = exports.warn;
