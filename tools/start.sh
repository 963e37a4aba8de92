#!/usr/bin/env bash
# The program's start: builds, then launches HomeActivity under Robolectric and reads commands
# from the arguments (one each) or, without arguments, from standard input (see README).
# DEVICE=tablet or DEVICE=tv runs it on a tablet or a TV instead of a phone.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx2g -Dconsole.device="${DEVICE:-phone}" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.dalvaria.meplayerib4k.Console "$@"
