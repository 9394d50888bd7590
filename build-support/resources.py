#!/usr/bin/env python3
"""Build step (generate-sources): the app's manifest merged with the libraries' manifests,
R and resources.ap_ made by aapt from src/main/res and the AARs' res, an R class for each
AAR package (its R.txt names at aapt's final ids), and test_config.properties for Robolectric.

usage: resources.py <basedir> <target dir> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

base, target, framework = sys.argv[1:4]
APP_PKG = 'com.caldaria.merchant'
A = '{http://schemas.android.com/apk/res/android}'
T = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', T[1:-1])

aars = [l.split('\t')[0] for l in open(os.path.join(target, 'aars', 'list.txt')).read().splitlines() if l]
gen_r = os.path.join(target, 'generated-sources', 'r')
work = os.path.join(target, 'res-work')
shutil.rmtree(gen_r, ignore_errors=True)
shutil.rmtree(work, ignore_errors=True)
os.makedirs(gen_r)
os.makedirs(work)

# --- manifest merge ---------------------------------------------------------
app_manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
tree = ET.parse(app_manifest)
root = tree.getroot()
app = root.find('application')
removed = set()
for el in list(app) + list(root):
    if el.get(T + 'node') == 'remove':
        removed.add((el.tag, el.get(A + 'name')))
present = {(el.tag, el.get(A + 'name')) for el in list(app) + list(root)}
aar_pkgs = {}
for d in aars:
    mf = os.path.join(d, 'AndroidManifest.xml')
    if not os.path.exists(mf):
        continue
    text = open(mf, encoding='utf-8').read().replace('${applicationId}', APP_PKG)
    lroot = ET.fromstring(text)
    pkg = lroot.get('package')
    if pkg:
        aar_pkgs.setdefault(pkg, []).append(d)
    for el in lroot:
        if el.tag in ('uses-permission', 'permission') and (el.tag, el.get(A + 'name')) not in present:
            present.add((el.tag, el.get(A + 'name')))
            root.insert(list(root).index(app), el)
    lapp = lroot.find('application')
    if lapp is None:
        continue
    for el in lapp:
        name = el.get(A + 'name')
        if name and name.startswith('.'):
            name = pkg + name
            el.set(A + 'name', name)
        key = (el.tag, name)
        if key in removed or key in present:
            # merge meta-data children (androidx.startup's provider collects initializers)
            if key in present and key not in removed:
                for mine in app:
                    if (mine.tag, mine.get(A + 'name')) == key:
                        have = {c.get(A + 'name') for c in mine}
                        for c in el:
                            if c.get(A + 'name') not in have and (c.tag, c.get(A + 'name')) not in removed:
                                mine.append(c)
            continue
        present.add(key)
        app.append(el)
for el in list(app):
    if el.get(T + 'node') == 'remove':
        app.remove(el)
    for c in list(el):
        if c.get(T + 'node') == 'remove':
            el.remove(c)
merged_dir = os.path.join(target, 'merged')
os.makedirs(merged_dir, exist_ok=True)
merged = os.path.join(merged_dir, 'AndroidManifest.xml')
tree.write(merged, encoding='utf-8', xml_declaration=True)

# --- library res, rewritten for API 29's aapt --------------------------------
ID_RE = re.compile(r'<id\s+name="([^"]+)"\s*/>')
LSTAR_ATTR_RE = re.compile(r'<attr\s+name="android:lStar"\s*/>')
LSTAR_XML_RE = re.compile(r'\s+android:lStar="[^"]*"')
LSTAR_ITEM_RE = re.compile(r'<item\s+name="android:lStar"[^>]*>[^<]*</item>')
res_dirs = []
for i, d in enumerate(aars):
    res = os.path.join(d, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    out = os.path.join(work, '%03d' % i)
    shutil.copytree(res, out)
    for dirpath, _, files in os.walk(out):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(dirpath, f)
            s = open(p, encoding='utf-8').read()
            t = ID_RE.sub(r'<item type="id" name="\1"/>', s)
            t = LSTAR_ATTR_RE.sub('', t)
            t = LSTAR_ITEM_RE.sub('', t)
            t = LSTAR_XML_RE.sub('', t)
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)
    res_dirs.append(out)

symbols = os.path.join(target, 'r-symbols')
os.makedirs(symbols, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '--no-version-vectors',
       '-M', merged, '-I', framework, '-S', os.path.join(base, 'src', 'main', 'res')]
for r in res_dirs:
    cmd += ['-S', r]
assets = os.path.join(base, 'src', 'main', 'assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
cmd += ['-J', gen_r, '-F', os.path.join(target, 'resources.ap_'), '--output-text-symbols', symbols]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit(r.returncode)

# --- R classes for the library packages --------------------------------------
final = {}
for line in open(os.path.join(symbols, 'R.txt'), encoding='utf-8'):
    parts = line.split(' ', 3)
    if len(parts) == 4:
        final[(parts[1], parts[2])] = (parts[0], parts[3].strip())
for pkg, dirs in sorted(aar_pkgs.items()):
    if pkg == APP_PKG:
        continue
    names = {}
    for d in dirs:
        rtxt = os.path.join(d, 'R.txt')
        if not os.path.exists(rtxt):
            continue
        for line in open(rtxt, encoding='utf-8'):
            parts = line.split(' ', 3)
            if len(parts) == 4:
                names.setdefault(parts[1], set()).add(parts[2])
    if not names:
        continue
    out = ['package %s;' % pkg, '', 'public final class R {']
    for typ in sorted(names):
        out.append('  public static final class %s {' % typ)
        for n in sorted(names[typ]):
            kind, value = final.get((typ, n), (None, None))
            if kind is None:
                if typ == 'styleable' and n.endswith('_android_lStar'):
                    other = final.get((typ, n[:-len('_android_lStar')] + '_lStar'))
                    kind, value = 'int', other[1] if other else '0'
                else:
                    continue
            out.append('    public static %s %s = %s;' % (kind, n, value))
        out.append('  }')
    out.append('}')
    pdir = os.path.join(gen_r, *pkg.split('.'))
    os.makedirs(pdir, exist_ok=True)
    open(os.path.join(pdir, 'R.java'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')

# --- Robolectric's test config -------------------------------------------------
cfg = os.path.join(target, 'test-config', 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % merged)
    f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
    f.write('android_custom_package=%s\n' % APP_PKG)
