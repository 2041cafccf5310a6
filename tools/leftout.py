#!/usr/bin/env python3
"""Recomputes the build's LEFT-OUT list (pom.xml) and README's "Not compiling yet" table from scratch.

It compiles the sources less the STAY-OUT copies, leaves out every file the compiler reports, and
repeats until the rest compiles; then it writes the list into pom.xml and, per file, what the
compiler missed into README.md. Run it from the project root after bringing files into the build:
    python3 tools/leftout.py        (a few minutes; MAVEN_OPTS=-Xmx3g helps on a busy machine)
"""
import collections, os, re, subprocess

os.makedirs('target/leftout', exist_ok=True)
root = os.getcwd()
pom = open('pom.xml').read()
stay = set(re.findall(r'<exclude>(.*?)</exclude>', pom[pom.index('<!-- STAY-OUT'):pom.index('<!-- LEFT-OUT')]))


def write_list(files):
    s = open('pom.xml').read()
    a = s.index('\n', s.index('<!-- LEFT-OUT')) + 1
    b = s.index('</excludes>')
    s = s[:a] + ''.join('                    <exclude>%s</exclude>\n' % e for e in files) + '                  ' + s[b:]
    open('pom.xml', 'w').write(s)


out, reasons = set(), collections.defaultdict(list)
while True:
    write_list(sorted(out))
    subprocess.run('rm -rf target/kotlin-src target/classes', shell=True)
    run = subprocess.run('mvn -B -q compile -o > target/leftout/compile.log 2>&1', shell=True)
    log = open('target/leftout/compile.log').read()
    errors = re.findall(r'file://' + re.escape(root) + r'/target/kotlin-src/(\S+?\.kt):\d+:\d+ (.*)', log)
    for f, message in errors:
        reasons[f].append(message)
    print(len(out), 'left out,', len({f for f, _ in errors}), 'more with errors', flush=True)
    if not errors:
        if run.returncode != 0:
            raise SystemExit('the build fails for another reason: target/leftout/compile.log')
        break
    out |= {f for f, _ in errors}


def why(messages):
    names, other = collections.Counter(), collections.Counter()
    for m in messages:
        unresolved = re.match(r"Unresolved reference '([^']+)'", m)
        private = re.match(r"Cannot access '(?:[a-z]+ )*([\w$<>]+)", m)
        if unresolved:
            names[unresolved.group(1)] += 1
        elif private and 'private' in m:
            other['private `%s` of another file' % private.group(1)] += 1
        elif m.startswith(('Redeclaration', 'Conflicting overloads')):
            other['declared twice'] += 1
        elif any(k in m for k in ('No parameter with name', 'Too many arguments', 'No value passed', 'Argument type mismatch', 'Inapplicable')):
            other['calls in another form than declared'] += 1
        else:
            other['depends on left-out code'] += 1
    parts = ['missing ' + ', '.join('`%s`' % n for n, _ in names.most_common(5))] if names else []
    return '; '.join(parts + [o for o, _ in other.most_common(2)]) or 'depends on left-out code'


# A folder left out whole is one line.
folders = collections.defaultdict(set)
for d, _, fs in os.walk('src/main/java'):
    for f in fs:
        if f.endswith('.kt'):
            folders[os.path.relpath(d, 'src/main/java')].add(os.path.join(os.path.relpath(d, 'src/main/java'), f))
patterns, rows, whole = [], [], set()
for d in sorted(folders):
    if folders[d] <= out:
        whole |= folders[d]
        patterns.append(d + '/*.kt')
        rows.append((d + '/ (all %d files)' % len(folders[d]), why([m for f in folders[d] for m in reasons[f]])))
for f in sorted(out - whole):
    patterns.append(f)
    rows.append((f, why(reasons[f])))
write_list(patterns)
readme = open('README.md').read()
a, b = readme.index('| left out | why |'), readme.index('\n## Stand-ins')
table = '| left out | why |\n|---|---|\n' + ''.join('| `%s` | %s |\n' % r for r in rows)
open('README.md', 'w').write(readme[:a] + table + readme[b:])
print(len(patterns), 'lines in LEFT-OUT')
