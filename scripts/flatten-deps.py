#!/usr/bin/env python3
"""Walks Gradle module metadata / POMs of the given roots and prints the flattened closure
(group:artifact:version:type), highest version winning."""
import json, os, re, sys, urllib.request, xml.etree.ElementTree as ET
CENTRAL = "https://repo.maven.apache.org/maven2"
CACHE = os.path.expanduser("~/.cache/depres")
os.makedirs(CACHE, exist_ok=True)

def fetch(g, a, v, ext):
    rel = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
    p = os.path.join(CACHE, rel.replace('/', '_'))
    if os.path.exists(p):
        d = open(p, 'rb').read()
        return None if d == b'MISSING' else d
    try:
        d = urllib.request.urlopen(f"{CENTRAL}/{rel}", timeout=60).read()
    except Exception:
        d = None
    open(p, 'wb').write(d if d is not None else b'MISSING')
    return d

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for x in parts:
        if x.isdigit(): out.append((2, int(x), ''))
        else:
            rank = {'alpha': 0, 'beta': 0, 'rc': 0}.get(re.sub(r'\d+', '', x.lower()), 1)
            out.append((0 if rank == 0 else 1, 0, x))
    return out

def clean_version(v):
    if v is None: return None
    v = v.strip()
    m = re.match(r'^[\[\(]([^,\]\)]*)', v)
    if m: v = m.group(1) or v
    return v.strip('[]() ')

NS = '{http://maven.apache.org/POM/4.0.0}'
def pom_info(g, a, v, depth=0):
    d = fetch(g, a, v, 'pom')
    if d is None: return None
    root = ET.fromstring(d)
    def t(el, name):
        x = el.find(NS + name)
        return x.text.strip() if x is not None and x.text else None
    props = {'project.version': v, 'project.groupId': g, 'pom.version': v}
    dm = {}
    parent = root.find(NS + 'parent')
    if parent is not None and depth < 8:
        pi = pom_info(t(parent, 'groupId'), t(parent, 'artifactId'), t(parent, 'version'), depth + 1)
        if pi:
            props.update(pi['props']); dm.update(pi['dm'])
        props['project.parent.version'] = t(parent, 'version')
    pe = root.find(NS + 'properties')
    if pe is not None:
        for c in pe: props[c.tag.replace(NS, '')] = (c.text or '').strip()
    def sub(s):
        if s is None: return s
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        return s
    dme = root.find(NS + 'dependencyManagement/' + NS + 'dependencies')
    if dme is not None:
        for dep in dme.findall(NS + 'dependency'):
            dg, da, dv = sub(t(dep, 'groupId')), sub(t(dep, 'artifactId')), sub(t(dep, 'version'))
            if t(dep, 'scope') == 'import' and dv:
                bi = pom_info(dg, da, dv, depth + 1)
                if bi: dm.update(bi['dm'])
            else:
                dm[(dg, da)] = dv
    deps = []
    de = root.find(NS + 'dependencies')
    if de is not None:
        for dep in de.findall(NS + 'dependency'):
            scope = t(dep, 'scope') or 'compile'
            if scope not in ('compile', 'runtime') or t(dep, 'optional') == 'true': continue
            dg, da = sub(t(dep, 'groupId')), sub(t(dep, 'artifactId'))
            dv = sub(t(dep, 'version')) or dm.get((dg, da))
            deps.append((dg, da, clean_version(dv), t(dep, 'type') or 'jar'))
    return {'props': props, 'dm': dm, 'deps': deps, 'packaging': t(root, 'packaging') or 'jar'}

def module_info(g, a, v):
    d = fetch(g, a, v, 'module')
    if d is None: return None
    m = json.loads(d)
    cands = []
    for var in m.get('variants', []):
        at = var.get('attributes', {})
        if at.get('org.gradle.category') != 'library' or at.get('org.gradle.usage') != 'java-runtime': continue
        pt = at.get('org.jetbrains.kotlin.platform.type')
        rank = {'androidJvm': 0, None: 1, 'jvm': 2}.get(pt, 9)
        if rank == 9: continue
        cands.append((rank, var))
    if not cands: return None
    cands.sort(key=lambda x: x[0])
    var = cands[0][1]
    if 'available-at' in var:
        aa = var['available-at']
        return {'redirect': (aa['group'], aa['module'], aa['version'])}
    deps = []
    for dep in var.get('dependencies', []):
        ver = dep.get('version', {})
        dv = ver.get('strictly') or ver.get('requires') or ver.get('prefers')
        if dv is None: continue
        deps.append((dep['group'], dep['module'], clean_version(dv), None))
    files = [f['name'] for f in var.get('files', [])]
    typ = 'aar' if any(f.endswith('.aar') for f in files) else ('jar' if files else 'none')
    return {'deps': deps, 'type': typ}

best = {}   # (g,a) -> version
info = {}   # (g,a,v) -> (type, deps)
def resolve(g, a, v):
    key = (g, a, v)
    if key in info: return info[key]
    mi = module_info(g, a, v)
    if mi and 'redirect' in mi:
        info[key] = ('redirect', [mi['redirect'] + (None,)])
        return info[key]
    if mi:
        info[key] = (mi['type'], mi['deps'])
        return info[key]
    pi = pom_info(g, a, v)
    if pi is None:
        info[key] = ('missing', []); return info[key]
    typ = pi['packaging']
    if typ not in ('aar', 'jar', 'pom'): typ = 'jar'
    if typ == 'pom':
        # no artifact; keep deps
        typ = 'none'
    info[key] = (typ, pi['deps'])
    return info[key]

def main():
    roots = [l.split()[0] for l in open(sys.argv[1]) if l.strip() and not l.startswith('#')]
    excluded = set(sys.argv[2].split(',')) if len(sys.argv) > 2 else set()
    queue = []
    for r in roots:
        g, a, v = r.split(':')[:3]
        queue.append((g, a, v))
    changed = True
    while changed:
        changed = False
        seen = set()
        stack = [(g, a, v) for g, a, v in queue]
        # pin roots
        for g, a, v in queue:
            if (g, a) not in best or vkey(v) > vkey(best[(g, a)]):
                best[(g, a)] = v; changed = True
        while stack:
            g, a, v = stack.pop()
            v = best.get((g, a), v)
            if (g, a, v) in seen: continue
            seen.add((g, a, v))
            if f"{g}:{a}" in excluded or g in excluded: continue
            typ, deps = resolve(g, a, v)
            for dg, da, dv, _ in deps:
                if dv is None: continue
                if (dg, da) not in best or vkey(dv) > vkey(best[(dg, da)]):
                    best[(dg, da)] = dv; changed = True
                stack.append((dg, da, best[(dg, da)]))
        reach = seen
    out = []
    for (g, a, v) in sorted(reach):
        if f"{g}:{a}" in excluded or g in excluded: continue
        typ, _ = resolve(g, a, v)
        if typ in ('redirect', 'none'): continue
        out.append(f"{g}:{a}:{v}:{typ}")
    print("\n".join(out))

main()
