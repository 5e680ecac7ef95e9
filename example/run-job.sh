#!/usr/bin/env bash
# Builds the project, compiles the example application's classes into its directory, and runs one job of it:
#   bash example/run-job.sh <CommandLineJobRunner|DaemonBatchJobRunner> <appLocation> <appName> <jobId> [name=value ...] [-options]
#   bash example/run-job.sh ondemand.OnDemandClient [-url endpointUrl ...] <jobId> [name=value ...]
# Extra JVM options (e.g. -Dbatch.node.no=1, -Dconfig-location=file:...) go in JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
	mvn -q -o -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
else
	mvn -q -o -B compile
fi
CP="target/classes:target/example-classes:$(cat target/classpath.txt)"
# the application's classes go into its directory, the on-demand client's onto the classpath
javac -nowarn -encoding UTF-8 --release 8 -cp "$CP" -d example/apps/sample example/src/sample/*.java
javac -nowarn -encoding UTF-8 --release 8 -cp "$CP" -d target/example-classes example/src/ondemand/*.java
RUNNER=$1; shift
case "$RUNNER" in
	CommandLineJobRunner) MAIN=bxm.batch.core.launch.support.CommandLineJobRunner ;;
	DaemonBatchJobRunner) MAIN=bxm.batch.core.launch.daemon.DaemonBatchJobRunner ;;
	*) MAIN=$RUNNER ;;
esac
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.text=ALL-UNNAMED \
	--add-opens java.desktop/java.awt.font=ALL-UNNAMED ${JAVA_OPTS:-} -cp "$CP" "$MAIN" "$@"
