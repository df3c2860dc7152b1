#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): explodes the AARs that
# maven-dependency-plugin copied, puts their jars' classes on the class path, runs aapt to make R
# and the resource APK, and writes the file that tells Robolectric where those are.
set -euo pipefail
target="$1"; framework="$2"
aars="$target/aars"; gen="$target/generated-sources/aapt"; apk="$target/resources.ap_"
mkdir -p "$aars/exploded" "$gen" "$target/classes" "$target/test-classes"

for scope in compile test; do
  [ "$scope" = compile ] && classes="$target/classes" || classes="$target/test-classes"
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$aars/exploded/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
      done
    fi
  done
done

# The app's resources come first; every compile-scope AAR with resources adds its own and its R.
res=(-S src/main/res); packages=()
for aar in "$aars/compile"/*.aar; do
  dir="$aars/exploded/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

if [ ! -e "$apk" ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$apk" | head -n 1)" ]; then
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    ${extra:+--extra-packages "$extra"} -I "$framework" -J "$gen" -F "$apk"
fi

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.seldedex
PROPS
