#!/usr/bin/env python3
"""Dev-time helper (NOT run by the build): flattens the Google/androidx
dependency graph that Maven cannot resolve by itself, and rewrites the block
between <!-- BEGIN android-deps --> and <!-- END android-deps --> in pom.xml.

Why: androidx POMs (written by Gradle) name AAR dependencies without
<type>aar</type> and pin versions with ranges like [1.7.8] whose
maven-metadata.xml may not list that version, so Maven's own transitive
resolution fails.  We walk the POMs ourselves (highest version wins, as in
Gradle), then list every androidx artifact explicitly with its real type and
an exclusion of everything (*:*).  Non-Google dependencies (kotlin, kotlinx,
junit, hamcrest, ...) are emitted as ordinary transitive Maven dependencies.

Usage:  python3 tools/resolve-android-deps.py android-deps.txt pom.xml
android-deps.txt lines:  <main|test> group:artifact:version
POMs are fetched with Maven itself (dependency:resolve on type=pom).
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"
GOOGLE = ("androidx.", "com.google.android.", "com.journeyapps:")
# never follow these (Gradle-only KMP metadata artifacts)
SKIP = {"org.jetbrains.kotlin:kotlin-stdlib-common", "org.jetbrains.kotlin:kotlin-test-common",
        "org.jetbrains.kotlin:kotlin-test-annotations-common",
        # given by the pom itself at the versions it names (kotlinx-serialization-json, kotlin-stdlib)
        "org.jetbrains.kotlinx:kotlinx-serialization-core", "org.jetbrains.kotlinx:kotlinx-serialization-core-jvm",
        "org.jetbrains.kotlin:kotlin-stdlib-jdk7", "org.jetbrains.kotlin:kotlin-stdlib-jdk8",
        "com.google.zxing:core"}


def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((1, int(p), ""))
        else:  # alpha < beta < rc < release
            rank = {"alpha": -3, "beta": -2, "rc": -1}.get(re.sub(r"\d+", "", p), -4)
            num = int(re.sub(r"\D", "", p) or 0)
            out.append((0, rank, num))
    return out + [(1, 0, "")]  # release sorts after pre-release of same base


def vmax(a, b):
    if a is None:
        return b
    return a if vkey(a) >= vkey(b) else b


def pom_path(g, a, v):
    return os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.pom")


def fetch_poms(gavs, required=True):
    missing = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not missing:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>"
        f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v in missing)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    f'<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version>'
                    f'<dependencies>{deps}</dependencies></project>')
        # -fae/ignore: report what could not be fetched
        subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    for x in missing:
        if required and not os.path.exists(pom_path(*x)):
            sys.exit(f"could not fetch POM {':'.join(x)}")


def read_pom(g, a, v):
    root = ET.parse(pom_path(g, a, v)).getroot()
    packaging = (root.findtext(NS + "packaging") or "jar").strip()
    managed = {(d.findtext(NS + "groupId").strip(), d.findtext(NS + "artifactId").strip()): (d.findtext(NS + "version") or "").strip()
               for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency")}
    deps = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        scope = (d.findtext(NS + "scope") or "compile").strip()
        if scope not in ("compile", "runtime") or (d.findtext(NS + "optional") or "").strip() == "true":
            continue
        dg, da = d.findtext(NS + "groupId").strip(), d.findtext(NS + "artifactId").strip()
        dv = (d.findtext(NS + "version") or "").strip() or managed.get((dg, da), "")
        dv = dv.strip("[]") if re.fullmatch(r"\[[^,\]]+\]", dv) else dv
        if not dv or "$" in dv or "," in dv:
            sys.exit(f"unsupported version {dv!r} in {g}:{a}:{v} -> {dg}:{da}")
        deps.append((dg, da, dv, (d.findtext(NS + "type") or "").strip()))
    # KMP root publication: '<a>' whose POM just points at '<a>-android' / '<a>-jvm' (no own file)
    redirect = any(dg == g and da in (a + "-android", a + "-jvm") for dg, da, _, _ in deps)
    constraints = [(mg, ma, mv.strip("[]")) for (mg, ma), mv in managed.items() if mv and "$" not in mv]
    return packaging, deps, redirect, constraints


def resolve(roots):
    versions, constraints = {}, {}
    while True:
        changed = False
        seen = {}
        stack = [(g, a, v, sc) for sc, (g, a, v) in roots]
        visited = set()
        while stack:
            batch = []
            for g, a, v, sc in stack:
                ga = f"{g}:{a}"
                nv = vmax(versions.get(ga), v)
                if versions.get(ga) != nv:
                    if ga in visited:
                        changed = True
                    versions[ga] = nv
                seen.setdefault(ga, set()).add(sc)
                if ga.startswith(GOOGLE) and (ga, sc) not in visited:
                    batch.append((g, a, sc))
            stack = []
            fetch_poms({(g, a, versions[f"{g}:{a}"]) for g, a, sc in batch})
            for g, a, sc in batch:
                ga = f"{g}:{a}"
                if (ga, sc) in visited:
                    continue
                visited.add((ga, sc))
                visited.add(ga)
                _, deps, _, cons = read_pom(g, a, versions[ga])
                for dg, da, dv, _ in deps:
                    if f"{dg}:{da}" not in SKIP:
                        stack.append((dg, da, dv, sc))
                for cg, ca, cv in cons:  # Gradle constraints: apply only to modules in the graph
                    constraints[f"{cg}:{ca}"] = vmax(constraints.get(f"{cg}:{ca}"), cv)
        for ga, cv in constraints.items():
            if ga in versions and vmax(versions[ga], cv) != versions[ga]:
                # a constraint naming a version the registry doesn't serve is left out
                fetch_poms({(*ga.split(":"), cv)}, required=False)
                if not os.path.exists(pom_path(*ga.split(":"), cv)):
                    continue
                versions[ga] = cv
                changed = True
        if not changed:
            return versions, seen


def main():
    spec, pom = sys.argv[1], sys.argv[2]
    roots = []
    for line in open(spec):
        line = line.split("#")[0].strip()
        if line:
            sc, gav = line.split()
            roots.append((sc, tuple(gav.split(":"))))
    versions, seen = resolve(roots)
    text = open(pom).read()
    dm = re.search(r"<dependencyManagement>(.*?)</dependencyManagement>", text, re.S)
    managed = set(re.findall(r"<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>", dm.group(1))) if dm else set()
    out = []
    for ga in sorted(versions):
        g, a = ga.split(":")
        v = versions[ga]
        if ga not in seen:
            continue  # dropped from the graph by a later version
        scope = "compile" if "main" in seen[ga] else "test"
        if ga.startswith(GOOGLE):
            packaging, _, redirect, _ = read_pom(g, a, v)
            if redirect or packaging == "pom":
                continue  # nothing to download; its '-android'/'-jvm' twin is listed
            typ = "aar" if packaging == "aar" else "jar"
            out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       f"<type>{typ}</type><scope>{scope}</scope><exclusions><exclusion><groupId>*</groupId>"
                       f"<artifactId>*</artifactId></exclusion></exclusions></dependency>")
        else:
            ver = "" if (g, a) in managed else f"<version>{v}</version>"
            out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>{ver}"
                       f"<scope>{scope}</scope></dependency>")
    text = open(pom).read()
    new = re.sub(r"(<!-- BEGIN android-deps[^>]*-->\n).*?(\s*<!-- END android-deps -->)",
                 lambda m: m.group(1) + "\n".join(out) + "\n    <!-- END android-deps -->", text, flags=re.S)
    open(pom, "w").write(new)
    print(f"{len(out)} dependencies written to {pom}")


if __name__ == "__main__":
    main()
