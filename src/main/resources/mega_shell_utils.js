prompt = "";
// IntelliShell utilities, sent to the shell at start. __t3_getState prints the shell's state as one line of
// extended JSON; with query redirection on, the last find() is handed to the application as "redirect".
var __t3_legacy = true, __t3_user = "", __t3_redirect_queries = false, __t3_query_redirect_not_available_message = "", __t3_last_query = null, __t3_globals = {};
Object.keys(globalThis).forEach(function(k) { __t3_globals[k] = true; });
var __t3_json = function(v) { return typeof EJSON !== "undefined" ? EJSON.stringify(v) : tojson(v, "", true); };
var __t3_patchDb = function(d) {
  var p = d && Object.getPrototypeOf(d);
  if (!p || p.__t3_auth) return;
  // db.auth answers 1 or 0 as the legacy shell does, and remembers the user for the status.
  p.__t3_auth = p.auth;
  p.auth = function() {
    var u = typeof arguments[0] === "object" ? arguments[0].user : arguments[0];
    try {
      var r = p.__t3_auth.apply(this, arguments);
      __t3_user = u || "";
      return __t3_legacy ? 1 : r;
    } catch (e) {
      if (!__t3_legacy) throw e;
      print("Error: " + e.message);
      return 0;
    }
  };
  var coll = d.getCollection("__t3");
  var cp = Object.getPrototypeOf(coll);
  if (cp.__t3_find) return;
  cp.__t3_find = cp.find;
  cp.find = function(query, fields, options) {
    var cursor = cp.__t3_find.apply(this, arguments);
    if (__t3_redirect_queries) {
      if (__t3_query_redirect_not_available_message) {
        print(__t3_query_redirect_not_available_message);
      } else {
        __t3_last_query = {cursor: cursor, database: this.getDB().getName(), collection: this.getName(), query: query || {}, fields: fields || {}, sort: {}, skip: 0, limit: 0, options: {}};
        __t3_patchCursor(cursor);
      }
    }
    return cursor;
  };
};
var __t3_patchCursor = function(cursor) {
  var p = Object.getPrototypeOf(cursor);
  if (p.__t3_patched) return;
  p.__t3_patched = true;
  ["sort", "skip", "limit", "maxTimeMS", "batchSize", "collation", "hint", "max", "min", "returnKey", "showRecordId", "noCursorTimeout", "allowPartialResults"].forEach(function(name) {
    var original = p[name];
    if (typeof original !== "function") return;
    p[name] = function(value) {
      var q = __t3_last_query;
      if (q && q.cursor === this) {
        if (name === "sort" || name === "skip" || name === "limit") q[name] = value;
        else q.options[name] = arguments.length ? value : true;
      }
      return original.apply(this, arguments);
    };
  });
};
(function() {
  var d = Object.getOwnPropertyDescriptor(globalThis, "db");
  if (d && d.set && d.configurable) {
    Object.defineProperty(globalThis, "db", {configurable: true, enumerable: d.enumerable, get: d.get,
      set: function(v) { d.set.call(this, v); __t3_patchDb(v); }});
  }
  try { __t3_patchDb(db); } catch (e) { }
})();
var __t3_getState = function(status, env, redirect) {
  var state = {};
  if (status) {
    var ok = typeof db !== "undefined" && db !== null, m = ok ? db.getMongo() : null, users = __t3_user, mode = "primary", tags = null;
    var host = m ? (m.host || ((m._uri || "").match(/^mongodb(?:\+srv)?:\/\/(?:[^@\/]*@)?([^\/?]*)/) || [])[1] || "") : "";
    try {
      users = db.runCommand({connectionStatus: 1}).authInfo.authenticatedUsers.map(function(u) { return u.user; }).join(",");
    } catch (e) { }
    try { mode = m.getReadPrefMode() || mode; tags = m.getReadPrefTagSet() ? JSON.stringify(m.getReadPrefTagSet()) : null; } catch (e) { }
    state.status = {statusOk: ok, host: host, db: ok ? db.getName() : "", users: users, prompt: ok ? db.getName() + "> " : "> ", readPrefMode: mode, readPrefTagSets: tags};
  }
  if (env) {
    var globals = [];
    Object.keys(globalThis).forEach(function(k) {
      if (!__t3_globals[k] && k.indexOf("__t3_") !== 0) {
        globals.push(typeof globalThis[k] === "function" ? [k, "function", k + "()"] : [k, typeof globalThis[k]]);
      }
    });
    state.environment = {"": globals};
  }
  if (redirect && __t3_last_query) {
    var q = __t3_last_query;
    state.redirect = {database: q.database, collection: q.collection, query: q.query, fields: q.fields, sort: q.sort, skip: q.skip, limit: q.limit, options: q.options};
  }
  __t3_last_query = null;
  __t3_redirect_queries = false;
  print(__t3_json(state));
};
