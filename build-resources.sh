#!/usr/bin/env bash
# Run by Maven: unpacks the AARs of target/aar and compiles all resources with aapt into R and
# target/resources.ap_, which Robolectric reads.
set -e
cd "$(dirname "$0")"
res=()
for aar in target/aar/*.aar; do
	dir=${aar%.aar}
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
	if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages android.support.v7.appcompat:android.support.compat \
	-I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
