#!/usr/bin/env bash
# Packs the manifest, res/ and assets/ into target/resources.ap_ with Debian's aapt, the resource
# ids pinned to the numbers of the given R.java (R.java itself is not regenerated).
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")"
out=$1; fw=$2; work=$out/aapt
rm -rf "$work"; mkdir -p "$work/public/values"
assets=(); [ -d assets ] && assets=(-A assets)
# Pass 1: list the resources that exist.
aapt package -f -M AndroidManifest.xml -S res -I "$fw" -F "$work/pass1.ap_"
aapt dump resources "$work/pass1.ap_" | grep -oE 'spec resource 0x[0-9a-f]+ [^ ]+:[a-z]+/[^:]+' \
	| sed -E 's/.*:([a-z]+)\/(.*)/\1 \2/' > "$work/names.txt"
# public.xml: each existing resource at the id R.java gives it; ids declared as items.
python3 - "$work" java/uk/gov/selrara/android/R.java <<'PY'
import re, sys
work, rjava = sys.argv[1], sys.argv[2]
ids, kind = {}, None
for line in open(rjava):
	m = re.match(r'\s*public static final class (\w+)', line)
	if m: kind = m.group(1); continue
	m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
	if m and kind != 'styleable': ids[(kind, m.group(1))] = int(m.group(2))
with open(work + '/public/values/public.xml', 'w') as f:
	f.write('<resources>\n')
	for line in open(work + '/names.txt'):
		kind, name = line.split()
		rid = ids.get((kind, name.replace('.', '_')))
		if rid is None: continue
		if kind == 'id': f.write('<item type="id" name="%s"/>\n' % name)
		f.write('<public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, rid))
	f.write('</resources>\n')
PY
# Pass 2: the resource APK Robolectric reads.
aapt package -f --auto-add-overlay -M AndroidManifest.xml -S res -S "$work/public" "${assets[@]}" -I "$fw" -F "$out/resources.ap_"
