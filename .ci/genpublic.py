#!/usr/bin/env python3
"""Regenerates src/main/res/values/public.xml: pins every shipped resource to the id R.java gives it.
Run from the project root: python3 .ci/genpublic.py"""
import os, re, glob
R = "src/main/java/com/ralleno/xche/R.java"
RES = "src/main/res"
ids = {}
cur = None
for line in open(R, encoding="utf-8"):
    m = re.search(r"class (\w+) \{", line)
    if m and m.group(1) != "R":
        cur = m.group(1); continue
    m = re.search(r"int (\w+)=(0x[0-9a-fA-F]+);", line)
    if m and cur:
        ids[(cur, m.group(1))] = m.group(2)
found = set()
idnames = set()
for d in sorted(os.listdir(RES)):
    base = d.split("-")[0]
    for f in sorted(glob.glob(os.path.join(RES, d, "*"))):
        name = os.path.basename(f).split(".")[0]
        txt = open(f, encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
        if base == "values":
            if os.path.basename(f) == "public.xml":
                continue
            for t, n in re.findall(r"<(string|color|dimen|style|bool|integer|array|string-array|integer-array|declare-styleable)\s+name=\"([^\"]+)\"", txt):
                t = {"string-array": "array", "integer-array": "array"}.get(t, t)
                found.add((t, n))
            for n in re.findall(r"<item\s+type=\"id\"\s+name=\"([^\"]+)\"", txt):
                idnames.add(n)
        else:
            found.add((base, name))
        idnames.update(re.findall(r"@\+id/(\w+)", txt))
out = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Pins each shipped resource to the id that R.java gives it. -->", "<resources>"]
for n in sorted(idnames):
    out.append('    <item type="id" name="%s" />' % n)
for n in sorted(idnames):
    if ("id", n) in ids:
        out.append('    <public type="id" name="%s" id="%s" />' % (n, ids[("id", n)]))
for t, n in sorted(found):
    key = (t, n.replace(".", "_"))
    if key in ids:
        out.append('    <public type="%s" name="%s" id="%s" />' % (t, n, ids[key]))
out.append("</resources>")
os.makedirs(os.path.join(RES, "values"), exist_ok=True)
open(os.path.join(RES, "values", "public.xml"), "w", encoding="utf-8").write("\n".join(out) + "\n")
print("pinned", sum(1 for l in out if "<public" in l), "resources")
