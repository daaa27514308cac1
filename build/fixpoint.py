#!/usr/bin/env python3
"""Finds which files of src/main/java compile now: compiles, puts each file with an error on
build/excluded-files.txt, and again until the build compiles. With --from-scratch it starts from
every file (brings in what compiles after a change); otherwise from the current list.
Run from the project's root: python3 build/fixpoint.py [--from-scratch]"""
import re, subprocess, sys

LIST = 'build/excluded-files.txt'
KT = re.compile(r'file://\S*/src-included/(\S+?\.(?:kt|java)):\d+')
JAVA = re.compile(r'\[ERROR\] \S*/src-included/(\S+?\.java):\[\d+')


def read_list():
    head, files = [], set()
    for line in open(LIST):
        if line.startswith('#') or not line.strip():
            head.append(line)
        else:
            files.add(line.strip())
    return head, files


head, excluded = read_list()
if '--from-scratch' in sys.argv:
    excluded = set()
for rnd in range(40):
    with open(LIST, 'w') as f:
        f.writelines(head)
        f.writelines(p + '\n' for p in sorted(excluded))
    out = subprocess.run(['mvn', '-o', '-B', 'compile'], capture_output=True, text=True).stdout
    open('target/fixpoint.log', 'w').write(out)
    bad = set(KT.findall(out)) | set(JAVA.findall(out))
    print(f'round {rnd}: {len(excluded)} excluded, {len(bad)} more with errors', flush=True)
    if not bad:
        if 'BUILD SUCCESS' not in out:
            print('build failed with no file named: see target/fixpoint.log')
            sys.exit(1)
        break
    excluded |= bad
