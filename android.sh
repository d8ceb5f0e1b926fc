#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class paths and links the resources with Debian's aapt,
# which writes R for the app and for each AAR package that has resources.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
out=target
res_args=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$out/classes
  [[ $scope == test ]] && classes=$out/test-classes
  mkdir -p "$classes"
  for aar in "$out"/aar/$scope/*.aar; do
    [[ -e $aar ]] || continue
    dir=$out/aar/exploded/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$root/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [[ -e $jar ]]; then (cd "$classes" && jar xf "$root/$jar"); fi
    done
    if [[ $scope == main && -d $dir/res && -s $dir/R.txt ]]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
  rm -rf "$classes/META-INF"
done
mkdir -p $out/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r -F $out/app.ap_ --custom-package com.caldalia.genericwebapp \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
