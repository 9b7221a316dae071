#!/usr/bin/env bash
# Installs the MongoDB Shell for IntelliShell: the npm package mongosh 1.10.6 (2.x refuses the stand-in's wire
# version) into the git-ignored folder .tools/. The executable is then .tools/node_modules/.bin/mongosh.
# The same folder gets the npm package typescript, the language service of the IntelliShell's code completion
# (run by node, see TypeScriptService).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -x .tools/node_modules/.bin/mongosh ] || [ ! -d .tools/node_modules/typescript ]; then
  mkdir -p .tools
  npm install --prefix .tools --no-audit --no-fund --loglevel=error mongosh@1.10.6 typescript@5.9.3
fi
# Without a network the shell's usage statistics would end it; switch them off for this user.
.tools/node_modules/.bin/mongosh --nodb --norc --quiet --eval 'disableTelemetry()' >/dev/null
