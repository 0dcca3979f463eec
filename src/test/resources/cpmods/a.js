exports.b = require("./b.js").name;
