#!/bin/sh
# Android resource step, run by exec-maven-plugin in generate-sources (after maven-dependency-plugin
# copied the AARs to target/aar/main = compile scope and target/aar/test = test-only scope).
#  1. unzip every AAR; its classes.jar (+ libs/*.jar) go to target/classes (main) or
#     target/test-classes (test-only, e.g. androidx.test:monitor, which Robolectric needs)
#  2. aapt: app res first (wins), then each main AAR's res as auto-added overlays;
#     R.java for the app and every library package with symbols, except androidx.core (hand-written R)
#  3. Robolectric binary-resources config: com/android/tools/test_config.properties on the test classpath
set -eu
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
RES="" PKGS=""
for scope in main test; do
  out=$T/classes
  if [ $scope = test ]; then out=$T/test-classes; fi
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    [ $scope = main ] || continue
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then RES="$RES -S $d/res"; fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.core ]; then
      case ":$PKGS:" in *":$pkg:"*) ;; *) PKGS="$PKGS:$pkg" ;; esac
    fi
  done
done
ASSETS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.telrelor.lockscreen
PROPS
