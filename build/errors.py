#!/usr/bin/env python3
"""Counts the compile errors per file in a Maven log, for the files under the given paths
(relative to src/main/java). Usage: python3 build/errors.py LOG [PATH_PREFIX ...] [-v]"""
import collections, re, sys

args = [a for a in sys.argv[2:] if a != '-v']
pat = re.compile(r'^\[ERROR\] (?:file://)?\S*/src-included/(\S+?\.(?:kt|java)):\[?(\d+)[:,](\d+)\]?:? ?(.*)$')
seen, per_file = set(), collections.defaultdict(list)
for line in open(sys.argv[1], errors='replace'):
    m = pat.match(line.rstrip())
    if m and m.group(0) not in seen and (not args or m.group(1).startswith(tuple(args))):
        seen.add(m.group(0))
        per_file[m.group(1)].append(f'{m.group(2)}:{m.group(3)} {m.group(4)}')
for f, errs in sorted(per_file.items(), key=lambda kv: -len(kv[1])):
    print(f'{len(errs):5d} {f}')
    if '-v' in sys.argv:
        for e in errs:
            print('        ' + e)
print(f'{sum(map(len, per_file.values()))} errors in {len(per_file)} files')
