#!/usr/bin/env bash
# android-res.sh BASEDIR BUILDDIR PLATFORM_JAR  -- run by Maven (exec-maven-plugin, generate-sources)
# after maven-dependency-plugin copied every AAR to BUILDDIR/aar/<scope>/<groupId>.<artifact>-<version>.aar
#  1. unpack each AAR to BUILDDIR/android/aar/<scope>/<name>/; its classes.jar (+ libs/*.jar) go to
#     BUILDDIR/classes (test scope: BUILDDIR/test-classes), which Maven puts on the class paths
#  2. aapt2: compile the AARs' res/ and src/main/res, link them into BUILDDIR/android/resources.ap_
#     with a manifest = app manifest + the AARs' <activity> entries (e.g. ui-test-manifest's),
#     pinning the ids of the checked-in R.java (--stable-ids); verify they came out identical
#  3. R.java of every library package -> BUILDDIR/generated-sources/r (the app's own R stays hand-written)
#  4. BUILDDIR/test-classes/com/android/tools/test_config.properties for Robolectric
# --warn-manifest-validation: Debian's aapt2 (Android 10) does not know <queries> (Android 11).
# Needs: Debian package aapt (for aapt2); unzip (else the JDK's jar tool is used).
set -euo pipefail
base=$1; out=$2; framework=$3
copied=$out/aar; work=$out/android; aar=$work/aar
res=$base/src/main/res; manifest=$base/src/main/AndroidManifest.xml

command -v aapt2 >/dev/null || { echo "android-res.sh: aapt2 not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-res.sh: $framework not found" >&2; exit 1; }
mkdir -p "$work/flat" "$out/classes" "$out/test-classes"

pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)

unpack() { # ZIP DEST
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2" && rm -f "$2/META-INF/MANIFEST.MF"
  else (cd "$2" && jar xf "$1" && rm -f META-INF/MANIFEST.MF); fi
}
# 1. unpack the AARs and their classes (a stamp per AAR, kept beside the classes, makes re-runs cheap)
current=(); : > "$work/class-entries.txt"
for file in "$copied"/*/*.aar; do
  scope=$(basename "$(dirname "$file")"); name=$(basename "$file" .aar); current+=("$scope/$name")
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  stamp=$dest/.aar-stamps/$name
  [ -e "$stamp" ] && [ -d "$aar/$scope/$name" ] && continue
  rm -rf "${aar:?}/$scope/$name"; unpack "$file" "$aar/$scope/$name"
  for jar in "$aar/$scope/$name"/classes.jar "$aar/$scope/$name"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -Z1 "$jar" 2>/dev/null | grep -v '/$' >> "$work/class-entries.txt" || true
    unpack "$jar" "$dest"
  done
  mkdir -p "$dest/.aar-stamps"; touch "$stamp"
done
# classes left from AARs that are no longer dependencies (or of another version) would shadow the new ones
for d in "$aar"/*/*/; do
  d=${d%/}; sn=$(basename "$(dirname "$d")")/$(basename "$d")
  [[ " ${current[*]} " == *" $sn "* ]] || { echo "android-res.sh: $sn is no longer a dependency: run mvn clean" >&2; exit 1; }
done
dups=$(sort "$work/class-entries.txt" | uniq -d | grep -v '^META-INF/MANIFEST.MF$' || true)
[ -z "$dups" ] || echo "android-res.sh: WARNING: AARs share class-path entries (last one wins): $(echo "$dups" | head -5 | tr '\n' ' ')" >&2

# 2. compile resources: libraries once, the app every time
libs=(); pkgs=(); testpkgs=()
for sn in "${current[@]}"; do
  dir=$aar/$sn; name=$(basename "$dir"); scope=$(dirname "$sn")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    flat=$work/flat/$name.zip
    [ -f "$flat" ] || aapt2 compile --dir "$dir/res" -o "$flat"
    libs+=(-R "$flat")
  fi
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ] && [ "$p" != "$pkg" ]; then pkgs+=("$p"); [ "$scope" = test ] && testpkgs+=("$p"); fi
  fi
done
rm -f "$work/flat/app.zip"
aapt2 compile --dir "$res" -o "$work/flat/app.zip"

# stable ids = the ids of the hand-written R.java (field Theme_Syromex is resource Theme.Syromex)
rjava=$base/src/main/java/${pkg//.//}/R.java
awk '/static final class [a-z_]+|static class [a-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
     match($0, /int[[:space:]]+[A-Za-z0-9_]+[[:space:]]*=[[:space:]]*0x[0-9a-fA-F]+/) {
       s = substr($0, RSTART, RLENGTH); sub(/^int[[:space:]]+/, "", s); gsub(/[[:space:]]/, "", s)
       split(s, kv, "="); print type, kv[1], tolower(kv[2]) }' "$rjava" | sort > "$work/given-ids.txt"
: > "$work/stable-ids.txt"
while read -r type name id; do
  resname=$name
  if [[ $name == *_* ]] && grep -rqsF "name=\"${name//_/.}\"" "$res"/values*; then resname=${name//_/.}; fi
  echo "$pkg:$type/$resname = $id" >> "$work/stable-ids.txt"
done < "$work/given-ids.txt"

# manifest for the resource apk (Robolectric registers the activities of the apk's binary manifest):
# the app's, plus the <activity> elements the AARs declare (ui-test-manifest's ComponentActivity, ...)
acts=$(for sn in "${current[@]}"; do
  m=$aar/$sn/AndroidManifest.xml; [ -f "$m" ] || continue
  awk '/<activity([[:space:]]|>|$)/ { f = 1; intag = 1 }
       f { print }
       f && intag && />[[:space:]]*$/ { intag = 0; if ($0 ~ /\/>[[:space:]]*$/) { f = 0; next } }
       f && /<\/activity>/ { f = 0 }' "$m"
done | sed "s/\${applicationId}/$pkg/g")
awk -v acts="$acts" '/<\/application>/ { print acts } { print }' "$manifest" > "$work/AndroidManifest.xml"

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$work/r-all"; mkdir -p "$work/r-all"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$work/resources.ap_" -I "$framework" --warn-manifest-validation --manifest "$work/AndroidManifest.xml" \
  --java "$work/r-all" ${extra:+--extra-packages "$extra"} \
  --stable-ids "$work/stable-ids.txt" --emit-ids "$work/emitted-ids.txt" \
  --auto-add-overlay "${libs[@]}" -R "$work/flat/app.zip" "${assets[@]}"

# the generated app R must carry exactly the ids of the checked-in R.java
appr=$work/r-all/${pkg//.//}/R.java
awk '/static final class [a-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
     match($0, /int [A-Za-z0-9_]+=0x[0-9a-fA-F]+/) { s = substr($0, RSTART + 4, RLENGTH - 4); split(s, kv, "="); print type, kv[1], tolower(kv[2]) }' \
  "$appr" | sort > "$work/generated-ids.txt"
if ! diff <(comm -23 "$work/given-ids.txt" "$work/generated-ids.txt") /dev/null >/dev/null; then
  echo "android-res.sh: R.java ids differ from the linked resources (missing or moved):" >&2
  comm -23 "$work/given-ids.txt" "$work/generated-ids.txt" >&2; exit 1
fi
mv "$appr" "$work/app-R.java.generated"

# 3. R classes of the libraries (the AARs' code reads them at run time); test-scope ones apart
rm -rf "$out/generated-sources/r" "$out/generated-test-sources/r"
mkdir -p "$out/generated-sources/r" "$out/generated-test-sources/r"
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  dest=$out/generated-sources/r; [[ " ${testpkgs[*]-} " == *" $p "* ]] && dest=$out/generated-test-sources/r
  mkdir -p "$dest/${p//.//}"; cp "$work/r-all/${p//.//}/R.java" "$dest/${p//.//}/R.java"
done

# 4. Robolectric's build-system properties (4.18.1 reads exactly these three keys; assets travel in the apk)
mkdir -p "$out/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$work/AndroidManifest.xml" "android_resource_apk=$work/resources.ap_" \
  "android_custom_package=$pkg" > "$out/test-classes/com/android/tools/test_config.properties"
echo "android-res.sh: linked $(( ${#libs[@]} / 2 )) AAR resource sets + app into $work/resources.ap_; R for ${#pkgs[@]} library packages"
