#!/bin/bash
# Run by Maven before compiling: unpacks the AARs in target/aar into the class folders, makes R and
# target/resources.ap_ with aapt, and writes the test config that points Robolectric at them.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=()
for aar in "$t"/aar/*.aar; do
	d=${aar%.aar}
	rm -rf "$d" && unzip -qo "$aar" -d "$d"
	case ${aar##*/} in androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
	[ -d "$d/res" ] && res+=(-S "$d/res")
done
mkdir -p "$t/generated-sources/r" "$t/tmp" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
	--extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.daimajia.numberprogressbar \
	-A src/main/assets -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ralveno.videojoiner\n' \
	"$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" >"$t/test-classes/com/android/tools/test_config.properties"
