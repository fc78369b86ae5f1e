#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): puts each unpacked AAR's classes on the class path and
links the app's resources with every AAR's resources through Debian's aapt.

- target/aars/main/*.aar (copied there by Maven): classes.jar (and libs/*.jar) are unzipped into target/classes, so kotlinc and javac
  see them; target/aars/test/*: the same into target/test-classes.
- Resources: aapt (1:10) cannot read `<id name="x"/>` in values or `android:lStar` (API 31), so each
  AAR's res is copied with those rewritten; R classes are generated for the app and every AAR package.
- The linked resource APK and the manifest are what Robolectric reads (binary resources), named in
  com/android/tools/test_config.properties on the test class path.
Usage: android-res.py <project dir> <build dir>
"""
import os, re, shutil, subprocess, sys, zipfile

base, build = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aar_dirs(kind):
    """Unzips each AAR that Maven copied to target/aars/<kind>/ into a folder beside it."""
    root = os.path.join(build, "aars", kind)
    dirs = []
    for f in sorted(os.listdir(root)) if os.path.isdir(root) else []:
        if f.endswith(".aar"):
            d = os.path.join(root, f[:-4])
            if not os.path.isdir(d):
                zipfile.ZipFile(os.path.join(root, f)).extractall(d)
            dirs.append(d)
    return dirs


def unzip_classes(aar_dir, dest):
    jars = [os.path.join(aar_dir, "classes.jar")]
    libs = os.path.join(aar_dir, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.endswith("/") or name.upper() == "META-INF/MANIFEST.MF":
                    continue
                z.extract(name, dest)


stamp = os.path.join(build, "aars", ".classes-done")
if not os.path.exists(stamp):
    for d in aar_dirs("main"):
        unzip_classes(d, os.path.join(build, "classes"))
    for d in aar_dirs("test"):
        unzip_classes(d, os.path.join(build, "test-classes"))
    open(stamp, "w").close()

# Resources of the AARs, rewritten for this aapt.
res_root = os.path.join(build, "aar-res")
shutil.rmtree(res_root, ignore_errors=True)
res_dirs, packages = [], []
for d in aar_dirs("main"):
    manifest = os.path.join(d, "AndroidManifest.xml")
    if os.path.isfile(manifest):
        m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
    res = os.path.join(d, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    out = os.path.join(res_root, os.path.basename(d))
    shutil.copytree(res, out)
    for folder, _, files in os.walk(out):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(folder, f)
            s = open(p, encoding="utf-8").read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'\s*<attr name="android:lStar"[^>]*/>', "", t)
            t = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", t)
            t = re.sub(r'\s+android:lStar="[^"]*"', "", t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)
    res_dirs.append(out)

gen = os.path.join(build, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
apk = os.path.join(build, "resources.ap_")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
# Debian's framework-res is API 29, which has no "microphone" service type (API 30): the linked copy
# keeps "location" only; the manifest itself declares both.
linked = os.path.join(build, "AndroidManifest.xml")
with open(linked, "w", encoding="utf-8") as f:
    f.write(open(manifest, encoding="utf-8").read().replace('"location|microphone"', '"location"'))
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", linked, "-I", FRAMEWORK,
       "-J", gen, "-F", apk, "-S", os.path.join(base, "src", "main", "res")]
for r in res_dirs:
    cmd += ["-S", r]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

config = os.path.join(build, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
            f"android_merged_assets={assets}\nandroid_custom_package=net.prinobex.supermap\n")
