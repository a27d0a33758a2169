#!/usr/bin/env python3
"""Writes values/public.xml for the app's res: every resource that src/main/res defines and the given
com/evmedex/im/R.java names gets the id that R.java holds, so that the given R and the packaged apk agree.
Usage: public_xml.py R.java RES_DIR OUT_FILE"""
import os, re, sys

r_java, res_dir, out = sys.argv[1:4]
ids = {}
kind = None
for line in open(r_java, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r'public static int (\w+) = (\d+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = int(m.group(2))

defined = set()
real_names = {}
for folder in os.listdir(res_dir):
    kind = folder.split('-')[0]
    path = os.path.join(res_dir, folder)
    for name in os.listdir(path):
        if kind != 'values':
            defined.add((kind, name.split('.')[0]))
            if name.endswith('.xml') and kind in ('layout', 'menu', 'xml'):
                text = open(os.path.join(path, name), encoding='utf-8').read()
                defined.update(('id', i) for i in re.findall(r'@\+id/(\w+)', text))
            continue
        text = open(os.path.join(path, name), encoding='utf-8').read()
        for tag, attrs in re.findall(r'<(\w[\w-]*)\s([^>]*?)/?>', text):
            n = re.search(r'\bname="([^"]+)"', attrs)
            if not n or n.group(1).startswith('android:'):
                continue
            t = re.search(r'\btype="(\w+)"', attrs)
            t = t.group(1) if tag == 'item' and t else {'string-array': 'array', 'integer-array': 'array',
                                                         'declare-styleable': None}.get(tag, tag)
            if t in ('string', 'color', 'dimen', 'style', 'attr', 'array', 'id', 'bool', 'integer', 'plurals'):
                defined.add((t, n.group(1).replace('.', '_')))
                real_names[(t, n.group(1).replace('.', '_'))] = n.group(1)

with open(out, 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (kind, name), value in sorted(ids.items(), key=lambda e: e[1]):
        # aapt 1 gives attr the first type id (0x7f01), where R.java has anim: neither can be pinned.
        if (kind, name) in defined and kind not in ('anim', 'attr'):
            # R turns the dots of a style's name into underscores: public.xml takes the declared name.
            real = real_names.get((kind, name), name)
            f.write(f'    <public type="{kind}" name="{real}" id="0x{value:08x}" />\n')
    f.write('</resources>\n')
