#!/usr/bin/env bash
# Developer aid: compiles the given Java files (default: all) against the build's class path
# without Maven, printing javac's errors. Run `mvn generate-sources` once first.
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=provided >/dev/null
out=$(mktemp -d)
files=("$@"); [ ${#files[@]} -gt 0 ] || mapfile -t files < <(find src/main/java stubs target/generated-sources/r -name '*.java')
javac -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 100000 -d "$out" \
  -cp "target/classes:$(cat target/cp.txt)" \
  -sourcepath "src/main/java:stubs:target/generated-sources/r" "${files[@]}" 2>&1
rm -rf "$out"
