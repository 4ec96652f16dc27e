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


KOTLIN = "2.4.21"


def kotlin_classes(kts, cp):
    """Compiles the .kt files with the Kotlin compiler Maven uses (reading the Java sources);
    drops those with errors. Returns (kept .kt files, the folder of their classes)."""
    m2 = os.path.expanduser("~/.m2/repository/org/jetbrains")
    kcp = ":".join(glob.glob(f"{m2}/kotlin/kotlin-compiler-embeddable/{KOTLIN}/*.jar")
                   + glob.glob(f"{m2}/kotlin/kotlin-stdlib/{KOTLIN}/kotlin-stdlib-{KOTLIN}.jar")
                   + glob.glob(f"{m2}/kotlin/kotlin-script-runtime/{KOTLIN}/*.jar")
                   + glob.glob(f"{m2}/kotlin/kotlin-daemon-embeddable/{KOTLIN}/*.jar")
                   + glob.glob(f"{m2}/kotlin/kotlin-reflect/*/*.jar")[:1]
                   + glob.glob(f"{m2}/intellij/deps/trove4j/*/*.jar")[:1]
                   + glob.glob(f"{m2}/kotlinx/kotlinx-coroutines-core-jvm/*/*.jar")[:1]
                   + glob.glob(f"{m2}/annotations/*/*.jar")[:1])
    out = "target/left-out-kt"
    while kts:
        subprocess.run("rm -rf " + out, shell=True)
        roots = ",".join(os.path.abspath(p) for p in (SRC, "stubs/java", "target/generated-sources/r"))
        r = subprocess.run(["java", "-cp", kcp, "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "-no-reflect",
                            "-jvm-target", "17", "-nowarn", "-cp", cp, "-Xjava-source-roots=" + roots,
                            "-Xnullability-annotations=@android.annotation:warn", "-d", out]
                           + [os.path.join(SRC, k) for k in sorted(kts)], capture_output=True, text=True)
        bad = {rel(p) for p in re.findall(r"(\S+\.kt):\d+:\d+: error", r.stderr)}
        print(f"{len(kts)} .kt files, {len(bad)} with errors")
        if not bad:
            return kts, out
        kts = kts - bad
    return kts, None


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
    cp = classpath()
    kts, kt_out = kotlin_classes(set(kts), cp)
    built = compiles(cand, cp + (":" + kt_out if kt_out else ""))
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
