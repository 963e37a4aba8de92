#!/usr/bin/env bash
# Android resource step for a plain-Maven build (called by maven-antrun-plugin in
# generate-sources; see pom.xml).
#
#  1. Unpacks every *.aar in AAR_DIR and TEST_AAR_DIR (copied there by
#     maven-dependency-plugin) into <dir>/<groupId>.<artifactId>/.
#  2. Links the app's resources together with the resources of every AAR in
#     AAR_DIR with aapt (v1) against the platform framework-res.apk, producing
#       OUT_APK  the binary resource apk that Robolectric loads
#                (android_resource_apk in com/android/tools/test_config.properties)
#       GEN_DIR  R.java for the app package and, via --extra-packages, for every
#                library package that has resources, all with the ids of OUT_APK.
#     aapt is skipped when nothing changed since the last run.
#
# usage: aapt-link.sh MANIFEST APP_RES_DIR AAR_DIR TEST_AAR_DIR FRAMEWORK_RES_APK GEN_DIR OUT_APK [JAR_TOOL]
set -euo pipefail

manifest=$1 app_res=$2 aar_dir=$3 test_aar_dir=$4 framework=$5 gen_dir=$6 out_apk=$7 jar_tool=${8:-jar}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y android-framework-res" >&2; exit 1; }

shopt -s nullglob

# --- 1. unpack (again only when the .aar is newer than its unpacked copy) ---
for dir in "$aar_dir" "$test_aar_dir"; do
  [ -d "$dir" ] || continue
  dir=$(cd "$dir" && pwd)
  for aar in "$dir"/*.aar; do
    out=${aar%.aar}
    if [ ! -f "$out/.unpacked" ] || [ "$aar" -nt "$out/.unpacked" ]; then
      rm -rf "$out" && mkdir -p "$out"
      (cd "$out" && "$jar_tool" xf "$aar")
      # aapt v1 does not know the aapt2 shorthand <id name="x"/> (lifecycle, savedstate, ...)
      for f in "$out"/res/values*/*.xml; do
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
      done
      touch "$out/.unpacked"
    fi
  done
done

# --- 2. aapt ---
res_args=(-S "$app_res")   # the first -S wins on conflicts: the app overrides libraries
extra=()
for aar in "$aar_dir"/*.aar; do
  lib=${aar%.aar}
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n1)
  # only libraries with resources (non-empty R.txt) need an R class of their own
  if [ -s "$lib/R.txt" ] && [ -n "$pkg" ]; then
    extra+=("$pkg")
  fi
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    res_args+=(-S "$lib/res")
  fi
done
extra_joined=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

assets=$(dirname "$manifest")/assets
asset_args=()
[ -d "$assets" ] && asset_args=(-A "$assets")

cmd=(aapt package -f -m --auto-add-overlay
     -M "$manifest" "${res_args[@]}" "${asset_args[@]}" -I "$framework"
     -J "$gen_dir" -F "$out_apk"
     ${extra_joined:+--extra-packages "$extra_joined"})

# up to date? same command line, and no input newer than the apk
stamp="$out_apk.cmd"
if [ -f "$out_apk" ] && [ -d "$gen_dir" ] && [ -f "$stamp" ] \
   && [ "$(cat "$stamp")" = "${cmd[*]}" ] \
   && [ -z "$(find "$manifest" "$app_res" "${asset_args[@]:1}" "$aar_dir" "$0" -newer "$out_apk" -print -quit)" ]; then
  echo "aapt: resources up to date"
  exit 0
fi

rm -rf "$gen_dir"
mkdir -p "$gen_dir" "$(dirname "$out_apk")"
echo "${cmd[*]}"
"${cmd[@]}"
printf '%s' "${cmd[*]}" > "$stamp"
