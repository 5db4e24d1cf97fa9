#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
copied to target/aar, puts their classes into target/classes, and compiles the app's res/
with every AAR's res/ through Debian's aapt into R classes and target/resources.ap_."""
import glob, os, re, shutil, subprocess, zipfile, xml.etree.ElementTree as ET

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ATTR = re.compile(r'<attr\s([^>]*?)(/>|>(.*?)</attr>)', re.S)
NAME = re.compile(r'\bname="([^"]+)"')
STYLEABLE = re.compile(r'(<declare-styleable\b.*?</declare-styleable>)', re.S)


def unpack(aar, into):
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    for jar in [os.path.join(into, "classes.jar")] + glob.glob(os.path.join(into, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(TARGET, "classes"),
                             [n for n in z.namelist() if not n.startswith("META-INF/")])


def drop_duplicate_attrs(res, seen):
    """aapt stops on an attr with a format defined twice: later ones become plain references."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()

        def rewrite(part, in_styleable):
            def one(m):
                name, defines = NAME.search(m.group(1)).group(1), "format=" in m.group(1) or m.group(3)
                if not defines or ":" in name:
                    return m.group(0)
                if name in seen:
                    return '<attr name="%s"/>' % name if in_styleable else ""
                seen.add(name)
                return m.group(0)
            return ATTR.sub(one, part)

        parts = STYLEABLE.split(text)
        new = "".join(rewrite(p, i % 2 == 1) for i, p in enumerate(parts))
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def main():
    unpacked = os.path.join(TARGET, "aar-unpacked")
    shutil.rmtree(unpacked, ignore_errors=True)
    res_dirs, packages, seen = ["src/main/res"], [], set()
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
        into = os.path.join(unpacked, os.path.basename(aar)[:-4])
        unpack(aar, into)
        package = ET.parse(os.path.join(into, "AndroidManifest.xml")).getroot().get("package")
        res = os.path.join(into, "res")
        if os.path.isdir(res) and os.listdir(res):
            drop_duplicate_attrs(res, seen)
            res_dirs.append(res)
            if package not in packages:
                packages.append(package)
    generated = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(generated, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-I", FRAMEWORK, "-J", generated, "--custom-package", "com.cylanex.apps.biscontv",
               "--extra-packages", ":".join(packages), "-F", os.path.join(TARGET, "resources.ap_")]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)


if __name__ == "__main__":
    main()
