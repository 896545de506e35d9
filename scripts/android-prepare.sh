#!/usr/bin/env bash
# Build step run by Maven at generate-sources:
#  - puts each AAR's classes.jar on the class path (unpacked into target/classes),
#  - runs one aapt over src/main/res and every AAR's res/, giving R for the app, its library packages
#    and each AAR package, and the resource package (app.ap_) that Robolectric loads,
#  - turns src/main/aidl into Java,
#  - builds the engine stand-in (stubs/engine/*.c) into libengineInitializer.so, where it exists.
# Usage: android-prepare.sh <build dir> <AAR paths separated by ':'>
set -euo pipefail
out=$1
aars=${2:-}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/native"

res_args=(-S src/main/res)
packages="com.evlevan.mvlib:com.elrenia.mixer.turntable.djmixer"
IFS=: read -ra list <<< "$aars"
for aar in "${list[@]}"; do
  [ -n "$aar" ] || continue
  # the artifact's group folder is in the name: two groups ship a runtime-1.1.1.aar
  dir="$out/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --custom-package com.evlevan.crossdj \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" -I "$framework" \
  -F "$out/app.ap_" -J "$out/generated-sources/r" --extra-packages "$packages"

mkdir -p "$out/generated-sources/aidl"
find src/main/aidl/com -name '*.aidl' -exec aidl -Isrc/main/aidl -o"$out/generated-sources/aidl" {} \;

if compgen -G "stubs/engine/*.c" > /dev/null; then
  java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/native/libengineInitializer.so" stubs/engine/*.c -lpthread
fi
