#!/bin/bash
# Unpacks the AARs in target/aar: their classes go to target/classes, their resources are linked
# with the app's by aapt into target/app.apk and R classes in target/generated-sources/r.
set -e
cd target
mkdir -p classes generated-sources/r
res=() packages=st.xpairssignals
for aar in aar/*.aar; do
	dir=unpacked/$(basename "$aar" .aar)
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
	if [ -d "$dir/res" ]; then
		# aapt reads <id name=".."/> only as <item type="id" .../>
		find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
		res+=(-S "$dir/res")
	fi
	packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.apk \
	--extra-packages "$packages"
