#!/usr/bin/env python3
"""Finds which files compile now: compiles, puts each file with an error on
build/excluded-files.txt (main) or build/excluded-tests.txt (tests), and again until the build
compiles. With --from-scratch it starts from every file (brings in what compiles after a change);
otherwise from the current lists. Each file's first error goes to target/excluded-reasons.tsv.
Run from the project's root: python3 build/fixpoint.py [--from-scratch]"""
import re, subprocess, sys


def patterns(folder):
    return (re.compile(r'file://\S*/' + folder + r'/(\S+?\.(?:kt|java)):\d+:\d+ (.*)'),
            re.compile(r'\[ERROR\] \S*/' + folder + r'/(\S+?\.java):\[\d+,\d+\] (.*)'))


def read_list(path):
    head, files = [], set()
    for line in open(path):
        if line.startswith('#') or not line.strip():
            head.append(line)
        else:
            files.add(line.strip())
    return head, files


def run(path, folder, goal, reasons):
    head, excluded = read_list(path)
    if '--from-scratch' in sys.argv:
        excluded = set()
    for rnd in range(40):
        with open(path, 'w') as f:
            f.writelines(head)
            f.writelines(p + '\n' for p in sorted(excluded))
        out = subprocess.run(['mvn', '-o', '-B', goal], capture_output=True, text=True).stdout
        open(f'target/fixpoint-{goal}-{rnd}.log', 'w').write(out)
        bad = {}
        for pat in patterns(folder):
            for file, msg in pat.findall(out):
                bad.setdefault(file, msg)
        print(f'{goal} round {rnd}: {len(excluded)} excluded, {len(bad)} more with errors', flush=True)
        if not bad:
            if 'BUILD SUCCESS' not in out:
                print(f'build failed with no file named: see target/fixpoint-{goal}-{rnd}.log')
                sys.exit(1)
            return
        for file, msg in bad.items():
            reasons[file] = f'{goal} round {rnd}: {msg}'
        excluded |= set(bad)


reasons = {}
run('build/excluded-files.txt', 'src-included', 'compile', reasons)
run('build/excluded-tests.txt', 'test-included', 'test-compile', reasons)
with open('target/excluded-reasons.tsv', 'w') as f:
    f.writelines(f'{k}\t{v}\n' for k, v in sorted(reasons.items()))
