#!/usr/bin/env bash
# Writes the R class of each unpacked AAR (but androidbootstrap, whose R aapt makes) from its R.txt,
# as Android's build does for library packages. Ids that R.txt leaves at 0x0 get one value per type
# and name, below the app's 0x7f range, so that View tags and styleables of those libraries load.
# usage: library-r.sh UNPACKED_AARS_DIR GENERATED_SOURCES_DIR
set -euo pipefail
aars="$1"; out="$2"
args=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    [ "$name" = androidbootstrap ] && continue
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    mkdir -p "$out/${pkg//.//}"
    args+=("pkg=$pkg" "file=$out/${pkg//.//}/R.java" "$dir/R.txt")
done
[ ${#args[@]} -gt 0 ] || exit 0
awk '
function close_file() {
    if (file_open != "") { if (type != "") print "    }" > file_open; print "}" > file_open; close(file_open) }
}
function value(kind, key, v) {
    if (v != "0x0") return v
    if (!((kind, key) in ids)) ids[kind, key] = 2113929216 + (++count)
    return ids[kind, key]
}
FNR == 1 {
    close_file(); file_open = file; type = ""
    print "package " pkg ";\n\npublic final class R {" > file_open
}
{
    if ($2 != type) {
        if (type != "") print "    }" > file_open
        type = $2
        print "    public static final class " type " {" > file_open
    }
    if ($1 == "int[]") {
        list = $0; sub(/^[^{]*\{/, "", list); sub(/\}.*$/, "", list)
        n = split(list, items, ","); body = ""
        for (i = 1; i <= n; i++) {
            item = items[i]; gsub(/ /, "", item)
            body = body (i > 1 ? ", " : "") value("attr", $3 "#" i, item)
        }
        print "        public static int[] " $3 " = { " body " };" > file_open
    } else if ($2 == "styleable") {
        print "        public static int " $3 " = " $4 ";" > file_open
    } else {
        print "        public static int " $3 " = " value($2, $3, $4) ";" > file_open
    }
}
END { close_file() }
' "${args[@]}"
