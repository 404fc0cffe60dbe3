#!/usr/bin/env bash
# Run by Maven (generate-sources): opens the AndroidX AARs that the dependency plugin copied,
# puts their classes on the main and test class paths, compiles the app's resources with theirs
# through Debian's aapt (library R classes included) and tells Robolectric where the result is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target

for kind in main test; do
  out=$T/classes
  [ "$kind" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$kind/*.aar; do
    dir=$T/aar-open/$kind/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
  done
done

# Debian's aapt is v1 and links against the API 29 framework: drop an attribute it does not know
# and write aapt2's short id declarations out in full.
find "$T"/aar-open/main -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<attr name="android:lStar"/>##g' \
  -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +

res_args=()
packages=()
for dir in "$T"/aar-open/main/*/; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)

rm -rf "$T"/generated-sources/r
mkdir -p "$T"/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  -J "$T"/generated-sources/r -F "$T"/resources.ap_ \
  --extra-packages "$extra"
# The app's own R class is the committed src/main/java/com/example/sdcarddeployer/R.java.
rm -f "$T"/generated-sources/r/com/example/sdcarddeployer/R.java

mkdir -p "$T"/test-classes/com/android/tools
cat > "$T"/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.sdcarddeployer
PROPS
