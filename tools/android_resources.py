#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the support-library AARs that maven-dependency-plugin copied to target/aars, puts their
classes on the class path (target/classes; Robolectric's androidx test AARs go to
target/test-classes), and runs Debian's aapt over the app's res/ and every AAR's res/. That makes
R.java for the app and each library package, and the resource package (.ap_) Robolectric loads.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.startswith("META-INF/"):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(jar.read(name))


def main():
    target = sys.argv[1]
    base = os.path.dirname(target)
    unpacked = os.path.join(target, "aar-res")
    shutil.rmtree(unpacked, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        classes = os.path.join(target, "test-classes" if name.startswith("androidx.") else "classes")
        with zipfile.ZipFile(aar) as zf:
            for entry in zf.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unpack_jar(zf.read(entry), classes)
            res = [e for e in zf.namelist() if e.startswith("res/") and not e.endswith("/")]
            if not res or name.startswith("androidx."):
                continue
            dest = os.path.join(unpacked, name)
            for entry in res:
                zf.extract(entry, dest)
            manifest = zf.read("AndroidManifest.xml").decode("utf-8")
        res_dirs.append(os.path.join(dest, "res"))
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if package not in packages:
            packages.append(package)
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
               "-S", os.path.join(base, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages),
                "-J", gen, "-F", os.path.join(target, "mobiletuner.ap_")]
    subprocess.run(command, check=True)


if __name__ == "__main__":
    main()
