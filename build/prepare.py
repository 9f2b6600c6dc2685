#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

1. Unpacks the AARs that the dependency plugin copied to target/aars (and target/aars-test):
   their classes.jar and libs/*.jar go into target/classes (target/test-classes for test AARs),
   their res/ folders are kept for aapt.
2. Rewrites the few aapt2-only forms in library resources that Debian's aapt (v1) can't read.
3. Runs aapt over src/main/res and the library res: it writes the app's R (and one R per
   library package, whose nested classes extend the app's), and target/resources.ap_, the
   compiled resource package that Robolectric loads.
4. Copies src/main/java to target/src, leaving out the files named in build/excluded-sources.txt,
   and src/test/java to target/test-src (only the given path prefixes, if any are given).

usage: prepare.py BASEDIR [BUILD_DIR [EXCLUDED_LIST [TEST_PREFIXES]]]
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
T = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(BASE, 'target')
EXCLUDED = sys.argv[3] if len(sys.argv) > 3 else os.path.join(BASE, 'build', 'excluded-sources.txt')
TEST_PREFIXES = [p for p in (sys.argv[4] if len(sys.argv) > 4 else '').split(',') if p.strip()]
APP_PACKAGE = 'com.zenrenix.taxophone'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_aars(folder, classes, skip=()):
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, folder, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        if name in skip:
            continue
        out = os.path.join(T, 'aar', name)
        stamp = os.path.join(out, '.done')
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(out, ignore_errors=True)
            os.makedirs(out)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        # META-INF holds signatures and the like, but Kotlin finds top-level functions through its .kotlin_module files
                        z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
            if os.path.isdir(os.path.join(out, 'res')):
                rewrite_res(os.path.join(out, 'res'))
            open(stamp, 'w').close()
        manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(out, 'res')
        libs.append((package, res if os.path.isdir(res) and os.listdir(res) else None))
    return libs


def rewrite_res(res):
    """aapt2 accepts forms that aapt v1 refuses; rewrite them to their aapt v1 equivalents."""
    for path in glob.glob(os.path.join(res, '**', '*.xml'), recursive=True):
        text = open(path, encoding='utf-8').read()
        new = text
        # a format on an attr of the android namespace inside declare-styleable
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
        new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
        # <id name="x"/> (aapt2 only)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        # <macro name="x">@y</macro> (aapt2 only): drop, references to @macro/ are rewritten below
        macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', new))
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
        if macros:
            MACROS.update(macros)
        # a forward reference to an id that a later view declares (aapt v1 needs @+id)
        if os.sep + 'layout' in path:
            new = re.sub(r'"@id/', '"@+id/', new)
        # percentages as dimens
        new = re.sub(r'(<dimen name="[^"]+">)(-?[0-9.]+)%(</dimen>)', lambda m: '<item name="%s" type="dimen" format="fraction">%s%%</item>' % (re.search(r'name="([^"]+)"', m.group(1)).group(1), m.group(2)), new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


MACROS = {}


def resolve_macros(res_dirs):
    if not MACROS:
        return
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, '**', '*.xml'), recursive=True):
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: MACROS.get(m.group(1), m.group(0)), text)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def run_aapt(libs):
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    extra = build_framework_extra()
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'),
           '-I', FRAMEWORK, '-I', extra,
           '-S', os.path.join(BASE, 'src/main/res')]
    for _, res in libs:
        if res:
            cmd += ['-S', res]
    assets = os.path.join(BASE, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-m', '-J', gen, '-F', os.path.join(T, 'resources.ap_')]
    p = subprocess.run(cmd, capture_output=True, text=True)
    # aapt v1 warns at length about the newer framework ids (lStar) and libpng profiles: keep the rest
    noise = re.compile(r'ResourceType W|Package not found for resource|libpng warning|^\s*$')
    sys.stderr.write(''.join(l + '\n' for l in (p.stdout + p.stderr).splitlines() if not noise.search(l)))
    if p.returncode != 0:
        sys.exit('aapt failed')
    r_java = os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java')
    text = open(r_java, encoding='utf-8').read()
    text = text.replace('public static final class', 'public static class')
    open(r_java, 'w', encoding='utf-8').write(text)
    types = re.findall(r'public static class (\w+) \{', text)
    # ru.alneria.sdk is the bundled map SDK: its R is the app's, as for a library
    for package in sorted({p for p, _ in libs} | {'ru.alneria.sdk'}):
        if package == APP_PACKAGE:
            continue
        d = os.path.join(gen, *package.split('.'))
        os.makedirs(d, exist_ok=True)
        body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (t, APP_PACKAGE, t) for t in types)
        open(os.path.join(d, 'R.java'), 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))


def build_framework_extra():
    """Debian's framework-res.apk is API 29: a second package named android declares the newer
    public framework resources that the libraries use, with their real ids."""
    src = os.path.join(BASE, 'build', 'framework-extra')
    out = os.path.join(T, 'framework-extra.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(src, 'AndroidManifest.xml'),
                    '-S', os.path.join(src, 'res'), '-F', out], check=True)
    return out


def copy_tree(src, dst, keep):
    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if keep(rel):
                os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(root, f), os.path.join(dst, rel))


def copy_sources():
    excluded = []
    for line in open(EXCLUDED, encoding='utf-8'):
        line = line.split('#', 1)[0].strip()
        if line:
            excluded.append(line)
    copy_tree(os.path.join(BASE, 'src', 'main', 'java'), os.path.join(T, 'src'),
              lambda rel: not any(rel == e or rel.startswith(e.rstrip('/') + '/') for e in excluded))
    copy_tree(os.path.join(BASE, 'src', 'test', 'java'), os.path.join(T, 'test-src'),
              lambda rel: not TEST_PREFIXES or any(rel.startswith(p.strip()) for p in TEST_PREFIXES))


if __name__ == '__main__':
    os.makedirs(os.path.join(T, 'classes'), exist_ok=True)
    os.makedirs(os.path.join(T, 'test-classes'), exist_ok=True)
    libs = unpack_aars('aars', os.path.join(T, 'classes'))
    main = {os.path.basename(a)[:-4] for a in glob.glob(os.path.join(T, 'aars', '*.aar'))}
    unpack_aars('aars-test', os.path.join(T, 'test-classes'), main)
    resolve_macros([res for _, res in libs if res])
    run_aapt(libs)
    copy_sources()
