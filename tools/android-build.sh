#!/usr/bin/env bash
# Android build step run by exec-maven-plugin in generate-sources (after maven-dependency-plugin has
# copied the AARs of scope compile to target/aar/main/ and all AARs to target/aar/all/).
#   0. explode each .aar into target/aar/{main,test}/<group>.<artifact>-<version>/ (test = all - main),
#      rewriting the aapt2-only '<id name=..>' values syntax into aapt v1's '<item type="id" ..>' 
#   1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) / target/test-classes (test)
#   2. res/values/public.xml generated from the committed R.java, so aapt gives every app resource
#      exactly the id the committed R.java holds
#   3. aapt (v1, Debian) links app res + every AAR's res against framework-res.apk into
#      target/resources.ap_ and writes R.java for each library package into target/generated-sources/r
#      (the app package's own generated R.java is only compared with the committed one, never compiled)
#   4. target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
# Needs: bash, unzip, sed, awk, aapt, /usr/share/android-framework-res/framework-res.apk
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
TARGET=$(mkdir -p "$2" && cd "$2" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
APP_R=$(find "$BASEDIR/src/main/java" -name R.java -path "*/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1 | tr . /)/R.java")
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

command -v "$AAPT" >/dev/null || { echo "android-build.sh: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-build.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

# ---- 0. explode AARs --------------------------------------------------------------------------------
# framework attrs that framework-res.apk (API 29) knows; AAR res naming newer ones (android:lStar, API 31)
# would make aapt fail, so such references are dropped from the exploded copies
FW_ATTRS=$TARGET/aar/framework-attrs.txt
mkdir -p "$TARGET/aar"
[ -s "$FW_ATTRS" ] || "$AAPT" dump resources "$FRAMEWORK_RES" | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*/##' | sort -u > "$FW_ATTRS"
drop_unknown_framework_attrs() { # $1 = res dir
  local unknown
  unknown=$( { grep -rhoE '"android:[A-Za-z0-9_]+"' "$1" || true; } | tr -d '"' | sed 's/^android://' | sort -u | comm -23 - "$FW_ATTRS")
  for x in $unknown; do
    echo "android-build.sh: dropping android:$x (not in $(basename "$FRAMEWORK_RES")) from ${1#$TARGET/}" >&2
    grep -rlE "name=\"android:$x\"" "$1" | xargs sed -i -E "/<attr name=\"android:$x\"[^>]*\/>/d; /<item name=\"android:$x\">.*<\/item>/d"
  done
}
explode() { # $1 = .aar, $2 = directory
  if [ ! -d "$2" ] || [ "$1" -nt "$2" ]; then
    rm -rf "$2"; mkdir -p "$2"
    unzip -qo "$1" -d "$2" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
    if [ -d "$2/res" ]; then
      find "$2/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
      drop_unknown_framework_attrs "$2/res"
    fi
  fi
}
for a in "$TARGET"/aar/main/*.aar; do
  if [ -f "$a" ]; then explode "$a" "${a%.aar}"; fi
done
mkdir -p "$TARGET/aar/test"
for a in "$TARGET"/aar/all/*.aar; do
  if [ -f "$a" ] && [ ! -f "$TARGET/aar/main/${a##*/}" ]; then explode "$a" "$TARGET/aar/test/$(basename "${a%.aar}")"; fi
done

# ---- 1. AAR classes ---------------------------------------------------------------------------
unpack_classes() { # $1 = aar root, $2 = output dir
  local stamp=$2/.aar-classes.stamp
  mkdir -p "$2"
  # skip when nothing changed since the last run (the stamp is newer than every unpacked AAR dir)
  if [ -f "$stamp" ] && [ -z "$(find "$1" -maxdepth 1 -mindepth 1 -newer "$stamp" 2>/dev/null)" ]; then return; fi
  local n=0
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$2"
      n=$((n+1))
    done
  done
  touch "$stamp"
  echo "android-build.sh: unpacked $n AAR jars into ${2#$BASEDIR/}"
}
[ -d "$TARGET/aar/main" ] && unpack_classes "$TARGET/aar/main" "$TARGET/classes"
[ -d "$TARGET/aar/test" ] && unpack_classes "$TARGET/aar/test" "$TARGET/test-classes"

# ---- 2. staged app res + public.xml from the committed R.java ----------------------------------
W=$TARGET/aapt
rm -rf "$W"; mkdir -p "$W/res/values" "$W/gen"
cp -r "$RES"/. "$W/res/"
# real resource names: a field Theme_Artpanda may stand for the style Theme.Artpanda
grep -rhoE 'name="[^"]+"' "$RES"/values*/ 2>/dev/null | sed 's/name="\(.*\)"/\1/' | sort -u > "$W/names.txt" || true
r_entries() { # "type name value" from an R.java (decimal or 0x.. ids, final or not)
  awk '/static final class [a-zA-Z_]+/ { t=$0; sub(/.*class /,"",t); sub(/[ {].*/,"",t) }
       /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
         l=$0; sub(/.*int /,"",l); gsub(/[ ;]/,"",l); split(l,kv,"="); print t, kv[1], kv[2] }' "$1"
}
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  r_entries "$APP_R" | awk 'NR==FNR { k=$0; gsub(/[.:-]/,"_",k); real[k]=$0; next }
      { n = ($2 in real) ? real[$2] : $2; printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, n, $3 }' "$W/names.txt" -
  echo '</resources>'
} > "$W/res/values/public.xml"

# ---- 3. library res + aapt -------------------------------------------------------------------------
S_ARGS=(); PKGS=()
for d in "$TARGET"/aar/main/*/ "$TARGET"/aar/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  # a library needs its R class when it has res or R.txt symbols (its code reads R.<type>.<name>)
  if { [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; } || [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
ASSETS=(); if [ -d "$BASEDIR/src/main/assets" ]; then ASSETS=(-A "$BASEDIR/src/main/assets"); fi
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${ASSETS[@]}" \
  -S "$W/res" "${S_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$W/gen" -F "$TARGET/resources.ap_"

# compare the committed R.java with what aapt assigned: every committed id must match
GEN_APP_R=$W/gen/$(echo "$APP_PKG" | tr . /)/R.java
r_entries "$GEN_APP_R" | while read -r t n v; do echo "$t $n $((v))"; done | sort > "$W/aapt-ids.txt"
r_entries "$APP_R" | while read -r t n v; do echo "$t $n $((v))"; done | sort > "$W/committed-ids.txt"
missing=$(comm -23 "$W/committed-ids.txt" "$W/aapt-ids.txt")
if [ -n "$missing" ]; then
  echo "android-build.sh: committed R.java ids that aapt did not reproduce:" >&2
  echo "$missing" | head -20 >&2; exit 1
fi

# library R.java only
rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
rm -f "$GEN_APP_R"
cp -r "$W/gen"/. "$TARGET/generated-sources/r/"
find "$TARGET/generated-sources/r" -type d -empty -delete
echo "android-build.sh: resources.ap_ ($(du -k "$TARGET/resources.ap_" | cut -f1) KiB), $(printf '%s\n' "${PKGS[@]}" | sort -u | wc -l) library R classes, $(wc -l < "$W/committed-ids.txt") pinned app ids"

# ---- 5. the sources compiled: src/main/java less what build-excluded.txt lists ---------------------
# (paths relative to src/main/java/vip/artpanda/android/; a path ending in / is a whole folder; * matches
# within one folder)
SRC=$BASEDIR/src/main/java
OUT=$TARGET/included-sources
rm -rf "$OUT"; mkdir -p "$OUT"
(cd "$SRC" && find . -type f | sed 's#^\./##' | sort) | awk -v root="vip/artpanda/android/" '
  NR == FNR { sub(/#.*/, ""); gsub(/[ \t]/, ""); if ($0 != "") ex[++n] = root $0; next }
  function glob(e) { gsub(/\./, "\\.", e); gsub(/\*/, "[^/]*", e); return "^" e "$" }
  { for (i = 1; i <= n; i++) { e = ex[i]
      if ($0 == e || (e ~ /\/$/ && index($0, e) == 1) || (e ~ /\*/ && $0 ~ glob(e))) next }
    print }
' "$BASEDIR/build-excluded.txt" - > "$TARGET/included-sources.txt"
tar -C "$SRC" -cf - -T "$TARGET/included-sources.txt" | tar -C "$OUT" -xpf -
echo "android-build.sh: compiling $(wc -l < "$TARGET/included-sources.txt") of $(cd "$SRC" && find . -type f | wc -l) files of src/main/java"

# ---- 4. Robolectric binary-resources config --------------------------------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
EOF
