#!/usr/bin/env bash
# Installs the npm tools the program runs into the ignored folder .tools/: typescript (the
# completion's language service, run by node).
set -euo pipefail
cd "$(dirname "$0")"
command -v node >/dev/null || { apt-get install -y -qq nodejs npm >/dev/null; }
npm install --prefix .tools --no-save --no-audit --no-fund typescript@5.9.3 >/dev/null
