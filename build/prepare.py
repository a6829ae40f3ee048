#!/usr/bin/env python3
"""Runs before compiling (Maven's initialize phase).

1. Unpacks every AndroidX AAR (copied by maven-dependency-plugin into target/aars) and its classes
   into target/dep-classes and target/classes; androidx.test:monitor goes to target/test-classes.
2. Copies src/main/java into target/build-src, less the files named in build/left-out.txt.
3. Runs Debian's aapt over src/main/res and the AARs' res/ to make R for the app and for the
   AndroidX packages whose code reads its own R, and the resource apk Robolectric reads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(root, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
EXTRA = ("androidx.activity:androidx.autofill:androidx.core:androidx.customview.poolingcontainer:"
         "androidx.compose.foundation:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:"
         "androidx.compose.material3:androidx.savedstate:androidx.startup:androidx.compose.ui:"
         "androidx.compose.ui.graphics:androidx.work")


def unpack_aars():
    for aar in glob.glob(os.path.join(T, "aars", "*.aar")):
        out = aar[:-4]
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)


def unpack_classes():
    dep = os.path.join(T, "dep-classes")
    test = os.path.join(T, "test-classes")
    marker = os.path.join(dep, ".done")
    if not os.path.exists(marker):
        for aar in sorted([d for d in glob.glob(os.path.join(T, "aars", "*")) if os.path.isdir(d)]):
            dest = test if os.path.basename(aar).startswith("monitor") else dep
            for jar in [os.path.join(aar, "classes.jar")] + glob.glob(os.path.join(aar, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for n in z.namelist():
                            if n != "META-INF/MANIFEST.MF":
                                z.extract(n, dest)
        open(marker, "w").close()
    shutil.copytree(dep, os.path.join(T, "classes"), dirs_exist_ok=True)


def copy_sources():
    src = os.path.join(root, "src", "main", "java")
    out = os.path.join(T, "build-src")
    left_out = set()
    with open(os.path.join(root, "build", "left-out.txt")) as f:
        for line in f:
            line = line.split("#")[0].strip()
            if line:
                left_out.add(line)
    wanted = set()
    for d, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(d, name), src)
            if rel not in left_out:
                wanted.add(rel)
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(d, name), os.path.join(out, rel))
    # Drops what is no longer wanted, but keeps aapt's R.java files.
    for d, _, files in os.walk(out):
        for name in files:
            rel = os.path.relpath(os.path.join(d, name), out)
            if rel not in wanted and name != "R.java":
                os.remove(os.path.join(out, rel))


def make_r():
    res_dirs = []
    for aar in sorted([d for d in glob.glob(os.path.join(T, "aars", "*")) if os.path.isdir(d)]):
        res = os.path.join(aar, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        fixed = os.path.join(T, "aar-res", os.path.basename(aar))
        if not os.path.isdir(fixed):
            shutil.copytree(res, fixed)
            for xml in glob.glob(os.path.join(fixed, "values*", "*.xml")):
                text = open(xml, encoding="utf-8").read()
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
                if new != text:
                    open(xml, "w", encoding="utf-8").write(new)
        res_dirs += ["-S", fixed]
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-J", os.path.join(T, "build-src"),
           "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(root, "src", "main", "res")] + res_dirs + [
           "-I", FRAMEWORK, "-F", os.path.join(T, "resources.ap_"), "--extra-packages", EXTRA]
    subprocess.run(cmd, check=True)
    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(root, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_custom_package=com.sellatia.trader\n")


if __name__ == "__main__":
    unpack_aars()
    unpack_classes()
    copy_sources()
    make_r()
