#!/usr/bin/env python3
"""Flatten Android library dependencies into pom.xml, the way Gradle would resolve them.

Gradle-written POMs often name an AAR without <type>aar</type> (Maven then wants a .jar that does
not exist), pin sibling artifacts with exact ranges like [1.7.0] (Maven: "Could not resolve version
conflict"), and expect the highest version to win (Maven takes the nearest). So this walks the POMs
of the roots listed in build/android-deps.txt itself: every AAR reached is written with its real
type, the highest version asked for, and a *:* exclusion; the jars they need are written plainly
(Maven resolves those as usual). The result replaces the part of pom.xml between the two markers.

usage: python3 build/android-deps.py [build/android-deps.txt] [pom.xml]   (run again after edits)
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET

ROOTS = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "android-deps.txt")
POM = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "..", "pom.xml")
REPO = os.path.expanduser("~/.m2/repository")
BEGIN, END = "<!-- BEGIN android-deps.py -->", "<!-- END android-deps.py -->"
SKIP = re.compile(r"^org\.jetbrains\.kotlin:kotlin-stdlib")  # the pom names kotlin-stdlib itself


def vkey(v):
    parts = re.split(r"[.\-]", v)
    return [(0, int(p), "") if p.isdigit() else (-1, 0, p) for p in parts] + [(0, -1, "")]


def pom_path(g, a, v):
    path = os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")
    if not os.path.exists(path):
        subprocess.run(["mvn", "-B", "-q", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get",
                        f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false"], check=True)
    return path


def read_pom(g, a, v):
    ns = {"m": "http://maven.apache.org/POM/4.0.0"}
    root = ET.parse(pom_path(g, a, v)).getroot()
    props = {"project.version": v, "project.groupId": g, "version": v}
    for p in root.findall("m:properties/*", ns):
        props[p.tag.split("}")[1]] = (p.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), (s or "").strip())
    packaging = sub(root.findtext("m:packaging", "jar", ns))
    deps = []
    for d in root.findall("m:dependencies/m:dependency", ns):
        scope = sub(d.findtext("m:scope", "compile", ns))
        if scope in ("test", "provided", "system") or sub(d.findtext("m:optional", "false", ns)) == "true":
            continue
        ver = sub(d.findtext("m:version", "", ns))
        m = re.match(r"^[\[(]([^,\])]*)", ver)  # [1.2.0] or [1.0,2.0) -> lower bound
        deps.append((sub(d.findtext("m:groupId", "", ns)), sub(d.findtext("m:artifactId", "", ns)),
                     m.group(1) if m else ver))
    return packaging, deps


def resolve(roots):
    best = {}  # g:a -> highest version seen
    for g, a, v in roots:
        best[f"{g}:{a}"] = v
    while True:
        seen, kinds, queue, changed = set(), {}, [k for k in best if k in {f"{g}:{a}" for g, a, _ in roots}], False
        while queue:
            ga = queue.pop()
            if ga in seen:
                continue
            seen.add(ga)
            g, a = ga.split(":")
            kinds[ga], deps = read_pom(g, a, best[ga])
            if kinds[ga] != "aar":
                continue  # a plain jar: Maven resolves what it needs
            for dg, da, dv in deps:
                dga = f"{dg}:{da}"
                if not dv or SKIP.match(dga) or any(dga.startswith(x) for x in LEFT_OUT):
                    continue
                if dga not in best or vkey(dv) > vkey(best[dga]):
                    changed |= dga in seen
                    best[dga] = dv
                queue.append(dga)
        if not changed:
            return [(ga, best[ga], kinds[ga]) for ga in sorted(seen, key=lambda k: (kinds[k] != "aar", k))]


LEFT_OUT = []  # "-group[:artifact]" lines: dependencies of the roots that are not served


def main():
    roots = []
    for line in open(ROOTS):
        line = line.split("#")[0].strip()
        if line.startswith("-"):
            LEFT_OUT.append(line[1:])
        elif line:
            roots.append(tuple(line.split(":")))
    lines = [BEGIN, "<!-- generated from build/android-deps.txt: do not edit by hand -->"]
    for ga, v, kind in resolve(roots):
        g, a = ga.split(":")
        if kind == "aar":
            lines.append(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                         f"<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                         f"</exclusion></exclusions></dependency>")
        else:
            lines.append(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>")
    lines.append(END)
    text = open(POM).read()
    start, stop = text.index(BEGIN), text.index(END) + len(END)
    indent = text[text.rindex("\n", 0, start) + 1:start]
    text = text[:start] + ("\n" + indent).join(lines) + text[stop:]
    open(POM, "w").write(text)
    print(f"android-deps.py: {len(lines) - 3} dependencies written to {POM}")


if __name__ == "__main__":
    main()
