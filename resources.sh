#!/bin/sh
# Called by the build (pom.xml) from the folder of the copied AARs: puts each AAR's classes on the
# class path, gives its res/ to Debian's aapt, and makes R for the library packages whose classes
# read one. The app's own R.java is committed; res/values/public.xml keeps its ids.
# Usage: resources.sh BASEDIR BUILD_DIR FRAMEWORK_RES_APK
set -e
base=$1 build=$2 framework=$3
res=''
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir"
  (cd "$dir" && jar xf "../$aar")
  (cd "$build/classes" && jar xf "$OLDPWD/$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the <id name=".."/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    res="$res -S $dir/res"
  fi
done
mkdir -p "$build/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -I "$framework" -F "$build/resources.apk" \
  -J "$build/generated-sources/r" --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:androidx.work
