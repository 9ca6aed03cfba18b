#!/usr/bin/env python3
"""Link the app's res/ and every AAR's res/ into one resource table with Debian's aapt (v1),
generate the R classes, and write Robolectric's com/android/tools/test_config.properties.
Called by Maven (antrun, generate-sources).  Usage:
  aapt-res.py <build-dir> <aars-dir> <manifest> <app-res-dir> <framework-res.apk> <gen-src-dir> <test-res-out-dir> <java-src-dir>
aapt v1 (Android 10) gaps worked around here:
  * <id name="x"/> (aapt2 syntax) is rewritten to <item name="x" type="id"/>
  * resource folders for API > 29 are dropped, but for layouts (framework-res.apk is API 29)
  * <attr name="android:X"/> unknown to API 29 (android:lStar) is dropped from <declare-styleable>
  * R.java checked in under <java-src-dir> (app, androidx.core) wins: its ids are pinned with a generated
    public.xml so the table matches it, and the generated duplicate is deleted."""
import os, re, shutil, subprocess, sys, zipfile
build, aars, manifest, app_res, fw, gen, test_res, java_src = sys.argv[1:9]
work = os.path.join(build, 'aapt'); shutil.rmtree(work, ignore_errors=True); os.makedirs(work)
API = 29
# android attrs known to the framework-res we link against
fw_attrs = set()
out = subprocess.run(['aapt', 'dump', 'resources', fw], capture_output=True, text=True).stdout
for m in re.finditer(r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+)', out): fw_attrs.add(m.group(1))

def pkg_of(d):
    m = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read())
    return m.group(1)

res_dirs, extra_pkgs = [], []
for scope in ('main', 'test'):
    base = os.path.join(aars, scope)
    if not os.path.isdir(base): continue
    for name in sorted(os.listdir(base)):
        d = os.path.join(base, name)
        if os.path.isfile(os.path.join(d, 'R.txt')) and os.path.getsize(os.path.join(d, 'R.txt')) > 0:
            p = pkg_of(d)
            if p not in extra_pkgs: extra_pkgs.append(p)
        if not os.path.isdir(os.path.join(d, 'res')): continue
        dst = os.path.join(work, 'lib-res', name); shutil.copytree(os.path.join(d, 'res'), dst)
        for sub in os.listdir(dst):   # API > 29 folders go, but layouts (glance's layout-v31/-v33) stay
            m = re.search(r'-v(\d+)$', sub)
            if m and int(m.group(1)) > API and not sub.startswith('layout'): shutil.rmtree(os.path.join(dst, sub))
        for root, _, files in os.walk(dst):
            if not os.path.basename(root).startswith('values'): continue
            for f in files:
                p = os.path.join(root, f); s = open(p, encoding='utf-8').read()
                s2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
                s2 = re.sub(r'\s*<attr name="android:(\w+)"\s*/>',
                            lambda m: m.group(0) if m.group(1) in fw_attrs else '', s2)
                if s2 != s: open(p, 'w', encoding='utf-8').write(s2)
        res_dirs.append(dst)

# checked-in R classes: java-src/<pkg>/R.java
def parse_r(path):
    ids, cur = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m: cur = m.group(1); continue
        m = re.match(r'\s*public static (?:final )?int (\w+) = (-?\d+|0x[0-9a-fA-F]+);', line)
        if m and cur and cur != 'styleable': ids[(cur, m.group(1))] = int(m.group(2), 0)
    return ids
pinned_pkgs = {}
for root, _, files in os.walk(java_src):
    if 'R.java' in files:
        src = open(os.path.join(root, 'R.java'), encoding='utf-8').read()
        m = re.search(r'^package ([\w.]+);', src, re.M)
        if m: pinned_pkgs[m.group(1)] = parse_r(os.path.join(root, 'R.java'))

# the manifest as aapt v1 can link it: android: attributes that API 29 lacks (dataExtractionRules) dropped
linked_manifest = os.path.join(work, 'AndroidManifest.xml')
with open(linked_manifest, 'w', encoding='utf-8') as f:
    f.write(re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in fw_attrs else '', open(manifest, encoding='utf-8').read()))

def aapt(pins_dir, out_r, symbols):
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', linked_manifest, '-I', fw, '-J', out_r, '-F', os.path.join(build, 'app-resources.ap_'),
           '--output-text-symbols', symbols]
    if extra_pkgs: cmd += ['--extra-packages', ':'.join(extra_pkgs)]
    if pins_dir: cmd += ['-S', pins_dir]
    if os.path.isdir(app_res): cmd += ['-S', app_res]
    for d in res_dirs: cmd += ['-S', d]
    os.makedirs(out_r, exist_ok=True); os.makedirs(symbols, exist_ok=True)
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode: sys.exit('aapt failed:\n' + r.stderr[-6000:])
    return r.stderr

# pass 1: which resources exist; pass 2: pin the checked-in ids that exist
aapt(None, os.path.join(work, 'r1'), os.path.join(work, 'sym1'))
exists = {}   # (type, java name) -> resource name as aapt knows it (dots in style names)
dump = subprocess.run(['aapt', 'dump', 'resources', os.path.join(build, 'app-resources.ap_')], capture_output=True, text=True).stdout
for m in re.finditer(r'spec resource 0x7f[0-9a-f]{6} [\w.]+:(\w+)/(\S+?):? ', dump):
    exists[(m.group(1), re.sub(r'[.:]', '_', m.group(2)))] = m.group(2)
pins = {}
for pkg, ids in pinned_pkgs.items():
    for (t, n), v in ids.items():
        if (t, n) in exists and t != 'attr':   # aapt v1 always makes attr type 0x01 ("First type is not attr!")
            if pins.get((t, n), v) != v: print(f'WARNING: {t}/{n} pinned twice with different ids')
            pins[(t, n)] = v
pins_dir = os.path.join(work, 'pins'); os.makedirs(os.path.join(pins_dir, 'values'))
with open(os.path.join(pins_dir, 'values', 'public.xml'), 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (t, n), v in sorted(pins.items(), key=lambda kv: kv[1]):
        f.write(f'  <public type="{t}" name="{exists[(t, n)]}" id="0x{v:08x}"/>\n')
        if t == 'id': f.write(f'  <item type="id" name="{n}"/>\n')   # ids made by @+id in library layouts
    f.write('</resources>\n')
shutil.rmtree(gen, ignore_errors=True)
log = aapt(pins_dir, gen, os.path.join(work, 'sym'))
# checked-in R wins: compare, then drop the generated duplicate
table = {}
for line in open(os.path.join(work, 'sym', 'R.txt')):
    t = line.split()
    if t[1] != 'styleable' and t[0] == 'int': table[(t[1], t[2])] = int(t[3], 0)
bad = 0; attr_bad = []; missing = []
for pkg, ids in pinned_pkgs.items():
    for k, v in ids.items():
        if k in table and table[k] != v:
            if k[0] == 'attr': attr_bad.append(f'{pkg}.R.attr.{k[1]}')
            else: bad += 1; print(f'MISMATCH {pkg}.R.{k[0]}.{k[1]}: source {v:#x} table {table[k]:#x}')
        if k not in table: missing.append(f'{pkg}.R.{k[0]}.{k[1]}')
    g = os.path.join(gen, *pkg.split('.'), 'R.java')
    if os.path.exists(g): os.remove(g)
if attr_bad: print(f'WARNING: aapt v1 puts attr at type 0x01, so {len(attr_bad)} checked-in attr ids (type 0x02) are not in the table: ' + ', '.join(attr_bad))
if missing: print(f'note: {len(missing)} checked-in R fields have no resource yet: ' + ', '.join(missing[:8]) + (' ...' if len(missing) > 8 else ''))
if bad: sys.exit(f'{bad} pinned ids differ from the table')
# Robolectric: binary resources + manifest, found through the test class path
cfg = os.path.join(test_res, 'com', 'android', 'tools'); os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write(f'android_resource_apk={os.path.abspath(os.path.join(build, "app-resources.ap_"))}\n')
    f.write(f'android_merged_manifest={os.path.abspath(manifest)}\n')
    app_pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    f.write(f'android_custom_package={app_pkg}\n')
print(f'aapt: {len(res_dirs)} library res folders, {len(extra_pkgs)} R packages, {len(pins)} pinned ids')
