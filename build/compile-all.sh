#!/bin/bash
# Developer check: compiles with the exclusion list of pom.xml emptied, to show every file's errors.
#   build/compile-all.sh kotlin   all sources; kotlinc's errors (javac does not run while they last)
#   build/compile-all.sh java     all Java sources, no Kotlin ones; javac's errors
# Entries that carry a comment (files that can't be made to compile) stay excluded.
# The log goes to target/compile-all.log; a count of errors per file is printed.
set -uo pipefail
cd "$(dirname "$0")/.."
mode="${1:-kotlin}"
if [ "$mode" = java ]; then keep='                    <exclude name="**/*.kt"/>'; else keep=''; fi
python3 - "$keep" <<'PY'
import re, sys
p = open('pom.xml').read()
keep = ''.join(l + '\n' for l in re.findall(r'.*<exclude name="[^"]+"/> *<!--.*-->', p))
p = re.sub(r'(<fileset dir="src/main/java">).*?(</fileset>)', lambda m: m.group(1) + '\n' + keep + sys.argv[1] + '\n                  ' + m.group(2), p, flags=re.S)
open('pom-all.xml', 'w').write(p)
PY
mvn -B -o -f pom-all.xml compile > target/compile-all.log 2>&1
rc=$?
rm -f pom-all.xml
grep -oE '(ERROR\] /|ERROR\] file:///)[^ ]*build-src/[^:]+\.(java|kt)' target/compile-all.log | sed -E 's#.*build-src/##' | sort | uniq -c | sort -n
echo "exit $rc (log: target/compile-all.log)"
