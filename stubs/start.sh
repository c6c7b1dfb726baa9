#!/usr/bin/env bash
# Starts the app under Robolectric with the launcher in stubs/host as its Dart side: give it lines
# on standard input (see stubs/host/com/drademex/host/Start.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.drademex.host.Start
