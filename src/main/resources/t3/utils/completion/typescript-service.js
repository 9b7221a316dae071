// The TypeScript language service for the IntelliShell's completion: reads one JSON request a
// line on stdin ({id, text, offset}) and writes one JSON reply a line ({id, items} or {id, error}).
const ts = require('typescript');
const readline = require('readline');

const FILE = 'shell.js';
let text = '';
let version = 0;
const options = { allowJs: true, checkJs: false, noLib: false, target: ts.ScriptTarget.ES2020, lib: ['lib.es2020.d.ts'] };
const host = {
  getScriptFileNames: () => [FILE],
  getScriptVersion: (name) => (name === FILE ? String(version) : '0'),
  getScriptSnapshot: (name) => {
    if (name === FILE) return ts.ScriptSnapshot.fromString(text);
    const content = ts.sys.readFile(name);
    return content === undefined ? undefined : ts.ScriptSnapshot.fromString(content);
  },
  getCurrentDirectory: () => '',
  getCompilationSettings: () => options,
  getDefaultLibFileName: (o) => ts.getDefaultLibFilePath(o),
  fileExists: (name) => name === FILE || ts.sys.fileExists(name),
  readFile: (name) => (name === FILE ? text : ts.sys.readFile(name)),
  readDirectory: ts.sys.readDirectory,
  directoryExists: ts.sys.directoryExists,
  getDirectories: ts.sys.getDirectories,
};
const service = ts.createLanguageService(host, ts.createDocumentRegistry());

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  let id = null;
  try {
    const request = JSON.parse(line);
    id = request.id;
    text = request.text;
    version++;
    const result = service.getCompletionsAtPosition(FILE, request.offset, {});
    const items = (result ? result.entries : []).map((e) => ({ name: e.name, kind: e.kind }));
    process.stdout.write(JSON.stringify({ id, items }) + '\n');
  } catch (e) {
    process.stdout.write(JSON.stringify({ id, error: String(e && e.stack || e) }) + '\n');
  }
});
