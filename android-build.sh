#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied all AARs to target/aar/.
# Usage: android-build.sh TARGET_DIR JAVA_HOME
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=$1 JH=$2
FW=/usr/share/android-framework-res/framework-res.apk   # apt-get install aapt android-framework-res (API 29)
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/native" "$T/android-ext/res/values"

# 1. Unzip each AAR to target/aar/NAME/; its classes (classes.jar + libs/*.jar) go onto the class path: target/classes.
for f in "$T"/aar/*.aar; do
  a=${f%.aar}/
  rm -rf "$a" && unzip -qo "$f" -d "$a"
  for j in "$a"classes.jar "$a"libs/*.jar; do unzip -qo "$j" -d "$T/classes"; done
  # aapt v1 does not know aapt2's short <id name="x"/> tag (activity, lifecycle, savedstate use it)
  for v in "$a"res/values*/*.xml; do sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$v"; done
done
rm -rf "$T/classes/META-INF" "$T/classes/module-info.class"

# 2. API 29's framework-res lacks android:attr/lStar (API 31), which androidx.core >= 1.7 declares.
#    Give aapt a second tiny "android" package holding only that attr at its real id (android.R.attr.lStar).
cat > "$T/android-ext/AndroidManifest.xml" <<'XML'
<manifest package="android"/>
XML
cat > "$T/android-ext/res/values/public.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M "$T/android-ext/AndroidManifest.xml" -S "$T/android-ext/res" -F "$T/android-ext/android-ext.apk"

# 3. App + AAR resources -> target/resources.apk (with assets) + R.java for the app and every AAR package that has an R.
res=(-S src/main/res) pkgs=()
for a in "$T"/aar/*/; do
  if [ -n "$(ls -A "${a}res" 2>/dev/null)" ]; then res+=(-S "${a}res"); fi
  if [ -s "${a}R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${a}AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$T/generated-sources/r"/*
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
     -I "$FW" -I "$T/android-ext/android-ext.apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
     -J "$T/generated-sources/r" -F "$T/resources.apk" > "$T/aapt.log" 2>&1; then
  cat "$T/aapt.log"; exit 1
fi
# aapt v1 stores res/raw/x.gz gunzipped as res/raw/x while resources.arsc still names res/raw/x.gz: add the originals.
gz=(src/main/res/*/*.gz)
if [ ${#gz[@]} -gt 0 ]; then "$JH/bin/jar" --update --file="$T/resources.apk" --no-manifest --no-compress -C src/main "${gz[@]#src/main/}"; fi

# 4. JNI library -> target/native/libkeys.so (surefire: -Djava.library.path=target/native)
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libkeys.so" stubs/keys.c
