#!/usr/bin/env python3
"""Grow the build: find the largest set of files that compiles and rewrite the pom's lists.

usage: python3 build/left-out.py [PATH_OR_FQN ...]
Candidates are the files in the build now plus the ones named (files or folders under src/main/java,
or fully-qualified class names). javac compiles them with stubs/java and the generated R; files with
errors are dropped, then the files that needed them, until the rest compiles. Every other .java file
under src/main/java goes on the pom's left-out list. .kt files named (or in the build) are listed
for Kotlin but not checked here: mvn checks them. Run `mvn -q generate-sources` once first (R, AARs).
"""
import glob, os, re, subprocess, sys

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
SRC = "src/main/java"
os.chdir(ROOT)


def rel(p):
    return os.path.relpath(p, SRC)


def all_sources():
    return sorted(rel(os.path.join(d, f)) for d, _, fs in os.walk(SRC) for f in fs if f.endswith((".java", ".kt")))


def pom_lists(pom):
    left = set(re.findall(r"<exclude>([^<]+)</exclude>", pom))
    kts = set(re.findall(r"<sourceDir>\$\{project.basedir\}/src/main/java/([^<]+\.kt)</sourceDir>", pom))
    return left, kts


def expand(arg, files):
    if os.path.isdir(os.path.join(SRC, arg)) or os.path.isdir(arg):
        d = rel(arg) if arg.startswith(SRC) else arg
        return [f for f in files if f.startswith(d.rstrip("/") + "/")]
    if arg.endswith((".java", ".kt")):
        return [rel(arg) if arg.startswith(SRC) else arg]
    base = arg.replace(".", "/")
    return [f for f in (base + ".java", base + ".kt") if f in files]


def classpath():
    out = "target/classpath.txt"
    subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + out,
                    "-Dmdep.includeScope=compile"], check=True)
    jars = [p for p in open(out).read().strip().split(":") if p.endswith(".jar")]
    jars += glob.glob("target/aar/*/classes.jar") + glob.glob("target/aar/*/libs/*.jar")
    return ":".join(jars)


def compiles(files, cp):
    fixed = [p for p in glob.glob("stubs/java/**/*.java", recursive=True)]
    fixed += glob.glob("target/generated-sources/r/**/*.java", recursive=True)
    while True:
        with open("target/left-out-args.txt", "w") as f:
            f.write("\n".join([os.path.join(SRC, x) for x in sorted(files)] + fixed))
        subprocess.run("rm -rf target/left-out-classes", shell=True)
        r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "100000", "-encoding", "UTF-8", "-proc:none",
                            "-implicit:none", "-d", "target/left-out-classes", "-cp", cp,
                            "@target/left-out-args.txt"], capture_output=True, text=True)
        bad = {rel(p) for p in re.findall(r"^(\S+\.java):\d+: error", r.stderr, re.M) if p.startswith(SRC)}
        other = [p for p in re.findall(r"^(\S+\.java):\d+: error", r.stderr, re.M) if not p.startswith(SRC)]
        if other:
            sys.exit("errors outside src/main/java (fix them first):\n" + r.stderr[:3000])
        print(f"{len(files)} files, {len(bad)} with errors")
        if not bad:
            return files
        files = files - bad


def main():
    pom = open("pom.xml").read()
    files = all_sources()
    left, kts = pom_lists(pom)
    cand = {f for f in files if f.endswith(".java") and f not in left}
    for a in sys.argv[1:]:
        for f in expand(a, files):
            (kts if f.endswith(".kt") else cand).add(f)
    built = compiles(cand, classpath())
    ex = [f for f in files if f.endswith(".java") and f not in built]
    ind = " " * 16
    def put(text, begin, end, lines):
        i = text.index(begin) + len(begin)
        j = text.index(end)
        return text[:i] + "".join("\n" + ind + x for x in lines) + "\n" + ind + text[j:]
    pom = put(pom, "<!-- BEGIN left out -->", "<!-- END left out -->", [f"<exclude>{f}</exclude>" for f in ex])
    pom = put(pom, "<!-- BEGIN kotlin files in the build -->", "<!-- END kotlin files in the build -->",
              [f"<sourceDir>${{project.basedir}}/src/main/java/{f}</sourceDir>" for f in sorted(kts)])
    open("pom.xml", "w").write(pom)
    print(f"in the build: {len(built)} .java, {len(kts)} .kt; left out: {len(ex)}")


if __name__ == "__main__":
    main()
