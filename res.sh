# Builds the app's resources with Debian's aapt: unpacks the AARs that Maven copied to target/aar,
# puts their classes in target/classes (test-classes for the tests' AARs in target/test-aar), and writes
# R.java (target/r) and the resource APK (target/res.apk).
set -e
cd target
mkdir -p aars classes test-classes r
for aar in test-aar/*.aar; do
  unzip -p "$aar" classes.jar > aars/test-classes.jar
  unzip -qo aars/test-classes.jar -d test-classes
done
res=() packages=()
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' "$dir"/res/values*/*.xml
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -m -J r -F res.apk \
  --custom-package com.example.VegasGrand --extra-packages "$(IFS=:; echo "${packages[*]}")"
