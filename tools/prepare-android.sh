#!/usr/bin/env bash
# Android build step of the Maven build (run by exec-maven-plugin in generate-sources).
#   tools/prepare-android.sh <basedir> <build-dir> <app-package>
# 1. unpacks each AAR that maven-dependency-plugin copied to <build-dir>/aars/<scope>/ and spreads its
#    classes into target/classes (target/test-classes for test scope), where javac, kotlinc and surefire see them;
# 2. runs Debian's aapt (v1) against the API 29 framework-res.apk over src/main/res and every AAR's res:
#    R.java for the app and each library package, <build-dir>/resources.ap_ and Robolectric's test_config.properties.
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
TARGET=$(mkdir -p "$2" && cd "$2" && pwd)
APP_PACKAGE=$3
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MAIN=$BASEDIR/src/main
AARS=$TARGET/aars

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt or $FRAMEWORK_RES is missing: run tools/install-deps.sh" >&2
  exit 1
fi

mkdir -p "$TARGET/classes" "$TARGET/test-classes"
shopt -s nullglob
for aar in "$AARS"/*/*.aar; do
  dir=${aar%.aar}
  scope=$(basename "$(dirname "$aar")")
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    dest=$TARGET/classes; [ "$scope" = test ] && dest=$TARGET/test-classes
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    # aapt2-only syntax in AAR values that aapt 1 rejects: a format on android: attrs in
    # <declare-styleable>, and <id name="x"/> instead of <item type="id" name="x"/>
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
        -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
        -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    touch "$dir/.unpacked"
  fi
done

GEN=$TARGET/generated-sources/aapt
CFG=$TARGET/generated-test-resources/aapt/com/android/tools
rm -rf "$GEN" && mkdir -p "$GEN" "$CFG"
args=(package -f -m --auto-add-overlay -0 mp4 -0 3gp
      -M "$MAIN/AndroidManifest.xml" -I "$FRAMEWORK_RES"
      -J "$GEN" -F "$TARGET/resources.ap_" -S "$MAIN/res")
[ -d "$MAIN/assets" ] && args+=(-A "$MAIN/assets")
extra=()
for dir in "$AARS"/*/*/; do
  dir=${dir%/}
  case "$dir" in "$AARS"/test/*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  args+=(-S "$dir/res")
  extra+=("$pkg")
done
[ ${#extra[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt "${args[@]}"

cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MAIN/AndroidManifest.xml
android_merged_assets=$MAIN/assets
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "prepare-android: R.java for $APP_PACKAGE and ${#extra[@]} library packages"
