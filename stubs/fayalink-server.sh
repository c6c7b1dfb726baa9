#!/usr/bin/env bash
# Runs the FayaLink server stand-in (stubs/host/com/drademex/host/FayaLinkServer.kt) on its own, on
# 127.0.0.1 (port 8787 unless one is given): it prints its base URL and a link code for the space it
# creates, then each transaction it stores. Lines on standard input: `code`, `transactions`.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/test-classpath.txt >&2 </dev/null
exec java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.drademex.host.FayaLinkServerKt "$@"
