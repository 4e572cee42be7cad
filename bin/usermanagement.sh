#!/usr/bin/env bash
# Runs the user-management command line (UserManagementCli) on the built classes; builds them first
# when they are missing.
root=$(cd "$(dirname "$0")/.." && pwd)
cp_file="$root/target/classpath.txt"
if [ ! -d "$root/target/classes" ] || [ ! -f "$cp_file" ]; then
  (cd "$root" && mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime) >&2 || exit 1
fi
exec java -cp "$root/target/classes:$(cat "$cp_file")" com.quarorio.management.cli.auth.UserManagementCli "$@"
