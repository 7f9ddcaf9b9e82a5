#!/usr/bin/env python3
"""Resource build run by Maven: Debian's aapt (v1) packs the app's and the AARs' res into target/resources.apk.

Unpacks the AARs (their classes into target/classes), fixes library res that aapt1 rejects, gives aapt the
app's public.xml with anim and attr exchanged (aapt1 wants attr as type 1), exchanges them back in its output,
checks R.java against the table, writes the libraries' R classes and Robolectric's test_config.properties.
Usage: resources.py [APP_SRC]  (a folder with res/, assets/, AndroidManifest.xml; default src/main)"""
import re, shutil, struct, subprocess, sys, zipfile
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
T = ROOT / 'target'
SRC = Path(sys.argv[1] if len(sys.argv) > 1 else ROOT / 'src/main').resolve()
APP_R = ROOT / 'src/main/java/com/quabedor/flippad/R.java'
APP_PKG = 'com.quabedor.flippad'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def swap(v):
    """0x7f01xxxx <-> 0x7f04xxxx (anim and attr); any other id stays."""
    return v ^ 0x50000 if v >> 24 == 0x7f and (v >> 16) & 0xff in (1, 4) else v


def unpack():
    """Unzips each AAR that Maven copied; its classes.jar and libs/*.jar go to target/classes (the class path)."""
    libs, stamps = [], T / 'classes/META-INF/aar'
    stamps.mkdir(parents=True, exist_ok=True)
    for aar in sorted((T / 'aar').glob('*.aar')):
        d = aar.with_suffix('')
        if not (stamps / d.name).exists():
            shutil.rmtree(d, ignore_errors=True)
            zipfile.ZipFile(aar).extractall(d)
            for jar in [d / 'classes.jar', *sorted(d.glob('libs/*.jar'))]:
                if jar.exists():
                    z = zipfile.ZipFile(jar)
                    z.extractall(T / 'classes', [n for n in z.namelist() if not n.startswith('META-INF/MANIFEST')])
            (stamps / d.name).touch()
        aar.unlink()  # Maven copies the current set again on each build: a replaced version leaves no stale copy
        libs.append(d)
    return libs


def fix_lib_res(libs):
    """Copies the libraries' res in the form aapt1 takes; the users of a library come before it."""
    out, ids, dirs = T / 'libres', set(), []
    shutil.rmtree(out, ignore_errors=True)
    size = lambda d: (d / 'R.txt').stat().st_size if (d / 'R.txt').exists() else 0
    for d in sorted(libs, key=size, reverse=True):
        if not any((d / 'res').glob('*/*')):
            continue
        for f in sorted((d / 'res').glob('*/*')):
            dst = out / d.name / f.parent.name / f.name
            dst.parent.mkdir(parents=True, exist_ok=True)
            if f.suffix != '.xml':
                shutil.copy(f, dst)
                continue
            s = f.read_text(encoding='utf-8')
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', s)
            s = re.sub(r'(<attr)\s+format="[^"]*"(\s+name="android:[^"]+")', r'\1\2', s)
            ids.update(re.findall(r'@id/([\w.]+)', s))
            dst.write_text(s, encoding='utf-8')
        dirs.append(out / d.name)
    (out / '_ids/values').mkdir(parents=True)  # the ids that libraries refer to without declaring them
    (out / '_ids/values/ids.xml').write_text(
        '<resources>\n%s</resources>\n' % ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)))
    return dirs + [out / '_ids']


def aapt(libs, lib_res):
    """aapt package with the app's res first (its public.xml with anim and attr exchanged)."""
    app = T / 'appres'
    shutil.rmtree(app, ignore_errors=True)
    shutil.copytree(SRC / 'res', app)
    pub = app / 'values/public.xml'
    if pub.exists():
        pub.write_text(re.sub(r'0x[0-9a-fA-F]{8}', lambda m: '0x%08x' % swap(int(m[0], 16)), pub.read_text()))
    assets = [a for a in [SRC / 'assets', *(d / 'assets' for d in libs)] if a.is_dir()]
    shutil.rmtree(T / 'aapt', ignore_errors=True)
    (T / 'aapt').mkdir()
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', str(SRC / 'AndroidManifest.xml'),
           '-I', FRAMEWORK, '-F', str(T / 'aapt/resources.apk'), '-J', str(T / 'aapt'), '--output-text-symbols', str(T / 'aapt')]
    for d in [app, *lib_res]:
        cmd += ['-S', str(d)]
    for a in assets:
        cmd += ['-A', str(a)]
    subprocess.run(cmd, check=True)


REF_TYPES = (1, 2, 7, 8)  # Res_value types: reference, attribute, dynamic reference, dynamic attribute


def swap_at(b, o):
    struct.pack_into('<I', b, o, swap(struct.unpack_from('<I', b, o)[0]))


def swap_value(b, o):
    """Res_value at o (size, res0, dataType, data)."""
    if b[o + 3] in REF_TYPES:
        swap_at(b, o + 4)


def chunks(b, start, end):
    while start < end:
        typ, hsize, size = struct.unpack_from('<HHI', b, start)
        yield start, typ, hsize, size
        start += size


def swap_entries(b, c, hsize):
    """ResTable_type at c: the references in its entries and bags (parent, keys, values)."""
    count, start = struct.unpack_from('<II', b, c + 12)
    for off in struct.unpack_from('<%dI' % count, b, c + hsize):
        if off == 0xffffffff:
            continue
        e = c + start + off
        esize, flags = struct.unpack_from('<HH', b, e)
        if not flags & 1:
            swap_value(b, e + esize)
            continue
        swap_at(b, e + 8)
        for m in range(e + esize, e + esize + 12 * struct.unpack_from('<I', b, e + 12)[0], 12):
            swap_at(b, m)
            swap_value(b, m + 4)


def swap_table(b):
    """resources.arsc: the type names, the type ids (chunks then sorted by id) and every reference."""
    for p, typ, phs, psize in list(chunks(b, struct.unpack_from('<H', b, 2)[0], len(b))):
        if typ != 0x0200:
            continue
        head, groups = [], {}
        for c, ctyp, chs, csize in list(chunks(b, p + phs, p + psize)):
            if c - p == struct.unpack_from('<I', b, p + 268)[0]:  # type names: exchange strings 0 and 3
                b[c + chs:c + chs + 16] = b[c + chs + 12:c + chs + 16] + b[c + chs + 4:c + chs + 12] + b[c + chs:c + chs + 4]
            if ctyp in (0x0201, 0x0202):
                b[c + 8] = {1: 4, 4: 1}.get(b[c + 8], b[c + 8])
                if ctyp == 0x0201:
                    swap_entries(b, c, chs)
            (groups.setdefault(b[c + 8], []) if ctyp in (0x0201, 0x0202) else head).append(bytes(b[c:c + csize]))
        b[p + phs:p + psize] = b''.join(head + [x for t in sorted(groups) for x in groups[t]])


def swap_xml(b):
    """Compiled XML: the attribute resource map and the references in attributes and CDATA."""
    for c, typ, chs, size in chunks(b, struct.unpack_from('<H', b, 2)[0], len(b)):
        if typ == 0x0180:
            for o in range(c + chs, c + size, 4):
                swap_at(b, o)
        elif typ == 0x0102:
            start, asize, count = struct.unpack_from('<HHH', b, c + chs + 8)
            for i in range(count):
                swap_value(b, c + chs + start + i * asize + 12)
        elif typ == 0x0104:
            swap_value(b, c + chs + 4)


def swap_apk(src, dst):
    with zipfile.ZipFile(src) as zi, zipfile.ZipFile(dst, 'w') as zo:
        for info in zi.infolist():
            b = bytearray(zi.read(info))
            if info.filename == 'resources.arsc':
                swap_table(b)
            elif info.filename.endswith('.xml') and b[:4] == b'\x03\x00\x08\x00':
                swap_xml(b)
            zo.writestr(info, bytes(b))


def read_rtxt(text):
    """R.txt lines -> {(type, name): int or list of ints}."""
    table = {}
    for line in text.splitlines():
        kind, typ, name, val = line.split(' ', 3)
        table[typ, name] = [int(x, 16) for x in re.findall(r'0x\w+', val)] if kind == 'int[]' else int(val, 0)
    return table


def check(table):
    """Every entry of R.java must be in the built table with the same value."""
    bad, typ = [], None
    for line in APP_R.read_text().splitlines():
        m = re.search(r'class (\w+)|int(\[\])? (\w+) = \{?([^;}]*)', line)
        if m and m[1]:
            typ = m[1]
        elif m:
            want = [int(x) for x in m[4].split(',')] if m[2] else int(m[4])
            if table.get((typ, m[3])) != want:
                bad.append(f'{typ}/{m[3]}: R.java {want}, built {table.get((typ, m[3]))}')
    if bad:
        sys.exit('R.java and the built resources disagree:\n  ' + '\n  '.join(bad))


def lib_r(libs, table):
    """The R class of each library package: the names of its R.txt, the values of the built table."""
    pkgs, out = {}, T / 'generated-sources/r'
    for d in libs:
        if (d / 'R.txt').exists():
            pkg = re.search(r'package="([^"]+)"', (d / 'AndroidManifest.xml').read_text())[1]
            names = pkgs.setdefault(pkg, set())
            names.update(tuple(l.split()[1:3]) for l in (d / 'R.txt').read_text().splitlines())
    stale = set(out.rglob('R.java'))
    for pkg, names in pkgs.items():
        if pkg == APP_PKG or not names:
            continue
        types = {}
        for typ, name in sorted(names & table.keys()):
            v = table[typ, name]
            types.setdefault(typ, []).append(f'public static final int[] {name} = {{{", ".join(map(hex, v))}}};'
                                             if isinstance(v, list) else f'public static final int {name} = {v:#x};')
        f = out / pkg.replace('.', '/') / 'R.java'
        text = f'package {pkg};\n\npublic final class R {{\n' + ''.join(
            f'  public static final class {t} {{\n' + ''.join(f'    {x}\n' for x in v) + '  }\n'
            for t, v in types.items()) + '}\n'
        stale.discard(f)
        if not f.exists() or f.read_text() != text:  # unchanged files keep their date: no needless recompiling
            f.parent.mkdir(parents=True, exist_ok=True)
            f.write_text(text)
    for f in stale:
        f.unlink()


def main():
    libs = unpack()
    aapt(libs, fix_lib_res(libs))
    swap_apk(T / 'aapt/resources.apk', T / 'resources.apk')
    rtxt = re.sub(r'0x7f0[14]\w{4}', lambda m: '0x%08x' % swap(int(m[0], 16)), (T / 'aapt/R.txt').read_text())
    (T / 'R.txt').write_text(rtxt)
    table = read_rtxt(rtxt)
    check(table)
    lib_r(libs, table)
    cfg = T / 'test-classes/com/android/tools/test_config.properties'
    cfg.parent.mkdir(parents=True, exist_ok=True)
    cfg.write_text(f'android_merged_manifest={SRC / "AndroidManifest.xml"}\nandroid_resource_apk={T / "resources.apk"}\n'
                   f'android_custom_package={APP_PKG}\n')


if __name__ == '__main__':
    main()
