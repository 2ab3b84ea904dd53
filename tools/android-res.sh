#!/usr/bin/env bash
# Prepares Android bits for a plain Maven build (run by exec-maven-plugin in generate-sources):
#  1. unzips every AAR listed by dependency:build-classpath (target/aars/{main,test}.list)
#  2. copies the AARs' classes.jar (+ libs/*.jar) contents into target/classes (main) or
#     target/test-classes (test-only AARs such as androidx.test:monitor)
#  3. runs aapt (1) over src/main/res + the AARs' res/, writing the app's R.java (into
#     target/generated-sources/aapt) and target/resources.ap_, then an R.java for every library
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
base=${1:?basedir}; build=${2:?build dir}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}
command -v "$aapt" >/dev/null || { echo "android-res.sh: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-res.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

aars=$build/aars; gen=$build/generated-sources/aapt
classes=$build/classes; testclasses=$build/test-classes
rm -rf "$aars/main" "$aars/test" "$gen"
mkdir -p "$aars/main" "$aars/test" "$gen" "$classes" "$testclasses/com/android/tools"

# AARs are built by aapt2; rewrite the few aapt2-only forms that aapt 1 rejects
sanitize_res() {
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  # aapt2 takes a reference to an id declared later in the file; aapt 1 needs it declared there
  find "$1" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

# explode AARs, keeping Maven's resolution order (nearest first) via a numeric prefix
explode() { # $1 = list file, $2 = dest dir, $3 = class output dir
  local list=$1 dest=$2 out=$3 i=0 aar d j
  [ -s "$list" ] || return 0
  mapfile -t paths < <(tr ':' '\n' < "$list")
  for aar in "${paths[@]}"; do
    [ -n "$aar" ] || continue
    i=$((i+1)); d=$dest/$(printf %03d $i)-$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    # keep META-INF: kotlinc needs the *.kotlin_module files to see top-level functions
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ -d "$d/res" ] && sanitize_res "$d/res"
  done
  return 0
}
explode "$aars/main.list" "$aars/main" "$classes"
explode "$aars/test.list" "$aars/test" "$testclasses"

# aapt: app res first (highest priority), then library res in resolution order
sargs=(-S "$base/src/main/res")
for d in "$aars"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then sargs+=(-S "$d/res"); fi
done
aargs=(package -f -m --auto-add-overlay
  -M "$base/src/main/AndroidManifest.xml" "${sargs[@]}"
  -I "$framework" -J "$gen" --output-text-symbols "$build/aars" -F "$build/resources.ap_")
[ -d "$base/src/main/assets" ] && aargs+=(-A "$base/src/main/assets")
echo "$aapt ${aargs[*]}" > "$build/aapt-command.txt"
"$aapt" "${aargs[@]}"

# R classes of the libraries: every AAR with a non-empty R.txt gets <package>.R holding the
# symbols its R.txt lists, with the ids of the app's table ($build/aars/R.txt from aapt); symbols
# that the table lacks (R.txt of a library built against older dependencies) are left out.
# Much smaller than aapt's --extra-packages, which copies the whole table into every package.
declare -A libr=()
for d in "$aars"/main/*/; do
  d=${d%/}
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && libr[$p]="${libr[$p]:-} $d/R.txt"
done
for p in "${!libr[@]}"; do
  mkdir -p "$gen/${p//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$p" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; arr[$2 " " $3] = ($1 == "int[]"); next }
    { k = $2 " " $3
      if (k in done) next; done[k] = 1
      if (!(k in val)) next   # stale symbol of an older dependency version: nothing to point at
      if (!($2 in body)) types[++nt] = $2
      body[$2] = body[$2] "        public static " (arr[k] ? "int[] " : "int ") $3 " = " val[k] ";\n" }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= nt; i++) printf "    public static final class %s {\n%s    }\n", types[i], body[types[i]]
      print "}"
    }' "$build/aars/R.txt" ${libr[$p]} > "$gen/${p//.//}/R.java"
done

cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
PROPS
