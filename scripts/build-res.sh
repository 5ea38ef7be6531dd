#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies put in target/aar, links the
# app's and the AARs' resources with Debian's aapt2 into target/resources.ap_ and R classes, and writes
# the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/flat" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/flat" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$t"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$t/aar-x/$name
	unzip -q -o "$aar" -d "$dir"
	# androidx.test's monitor and espresso are Robolectric's, so they go on the test class path only.
	dest=$t/classes
	case "$name" in monitor-*|espresso-*) dest=$t/test-classes ;; esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
	done
	[ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/assets/"
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
		res_args+=(-R "$t/flat/$name.zip")
	fi
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	# The first commit holds androidx.recyclerview's R itself, and those of the tests are no part of the app.
	case "$name:$pkg" in monitor-*|espresso-*|*:|*:androidx.recyclerview) ;; *) packages+=("$pkg") ;; esac
done

aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml "${res_args[@]}" -R "$t/flat/app.zip" \
	--auto-add-overlay -A "$t/assets" --java "$t/generated-sources/r" --extra-packages "$extra" -o "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=de.ixralio.lead
PROPS
