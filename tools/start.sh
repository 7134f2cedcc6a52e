#!/usr/bin/env bash
# Starts the app under Robolectric: MainActivity, or the module named as $1 (its name
# or type in assets/metadata.json), with the stand-in servers it needs, and saves a
# picture of the window to ${2:-screen.png}.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/install-deps.sh
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dstart.module="${1:-}" -Dstart.out="$(realpath -m "${2:-screen.png}")" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.appyet.StartApp
