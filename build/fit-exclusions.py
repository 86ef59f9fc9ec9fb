#!/usr/bin/env python3
"""Developer tool: recomputes pom.xml's exclusion list (entries with a comment stay). Starting from an empty list (or the
present one with --keep), it compiles, adds each file under src/main/java that shows an error,
and repeats until the build passes. Prints what it excluded."""
import re, subprocess, sys, os

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
POM = 'pom.xml'

def read():
    return re.findall(r'<exclude name="([^"]+)"/>(?! *<!--)', open(POM).read())

def write(names):
    p = open(POM).read()
    keep = ''.join(l + '\n' for l in re.findall(r'.*<exclude name="[^"]+"/> *<!--.*-->', p))
    body = '\n' + keep + ''.join('                    <exclude name="%s"/>\n' % n for n in sorted(set(names))) + '                  '
    p = re.sub(r'(<fileset dir="src/main/java">).*?(</fileset>)', lambda m: m.group(1) + body + m.group(2), p, flags=re.S)
    open(POM, 'w').write(p)

names = read() if '--keep' in sys.argv else []
write(names)
for round_ in range(60):
    r = subprocess.run(['mvn', '-B', '-o', 'compile'], capture_output=True, text=True)
    out = r.stdout + r.stderr
    open('target/fit-exclusions.log', 'w').write(out)
    if r.returncode == 0:
        print('build passes; %d files excluded' % len(names))
        break
    bad = set()
    for line in out.split('\n'):
        if 'ERROR' in line:
            m = re.search(r'build-src/(\S+?\.(?:java|kt))', line)
            if m:
                bad.add(m.group(1))
    new = sorted(b for b in bad if b not in names)
    print('round %d: +%d %s' % (round_, len(new), ' '.join(new)), flush=True)
    if not new:
        print(out[-3000:])
        sys.exit(1)
    names += new
    write(names)
