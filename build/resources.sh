#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. unpacks the AARs that maven-dependency-plugin copied into target/aars, putting their classes
#     on the class path (test-scope AARs into test-classes);
#  2. compiles the AARs' res/ and the app's src/main/res with Debian's aapt2 and links them into one
#     table against Debian's framework-res.apk, the first commit's R ids pinned with --stable-ids;
#  3. compiles the R classes that aapt2 writes into target/classes.
set -euo pipefail
T=${1:-target}
ROOT=$(pwd)
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
W=$T/res-work
rm -rf "$W" "$T/generated-r"
mkdir -p "$W/aar" "$W/flat" "$T/classes" "$T/test-classes" "$T/generated-r"

# 1. AARs
libres=()
packages=()
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  name=$(basename "$aar" .aar)
  dir="$W/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    "$AAPT2" compile --dir "$dir/res" -o "$W/flat/$name.zip"
    libres+=(-R "$W/flat/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 2a. framework attributes newer than Debian's framework-res that the libraries name, with their public ids
mkdir -p "$W/android/res/values"
cat > "$W/android/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$W/android/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x0101056e"/>
</resources>
EOF
"$AAPT2" compile --dir "$W/android/res" -o "$W/android.zip"
"$AAPT2" link --manifest "$W/android/AndroidManifest.xml" \
  "$W/android.zip" -o "$W/android-extra.apk"

# 2b. the first commit's ids, kept by --stable-ids
python3 - "$W/stable-ids.txt" <<'EOF'
import re, sys
out = {}
for path in ["src/main/java/dhq/cloudcamera/R.java", "src/main/java/dhq/ui/R.java", "src/main/java/dhq/common/ui/R.java"]:
    kind = None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"public static int (\w+)\s*=\s*(\d+)\s*;", line)
        if m and kind not in (None, "styleable"):
            out[f"dhq.cloudcamera:{kind}/{m.group(1)}"] = int(m.group(2))
with open(sys.argv[1], "w") as f:
    for k, v in sorted(out.items()):
        f.write(f"{k} = 0x{v:08x}\n")
EOF

# 2c. the app's resources, linked with the libraries'
appres=()
if [ -d src/main/res ]; then
  "$AAPT2" compile --dir src/main/res -o "$W/flat/app.zip"
  appres=(-R "$W/flat/app.zip")
fi
extra=$(IFS=:; echo "dhq.ui:dhq.common.ui${packages[*]:+:${packages[*]}}")
"$AAPT2" link -I "$FRAMEWORK" -I "$W/android-extra.apk" \
  --manifest src/main/AndroidManifest.xml \
  --custom-package dhq.cloudcamera \
  --extra-packages "$extra" --auto-add-overlay --non-final-ids \
  --stable-ids "$W/stable-ids.txt" --min-sdk-version 24 \
  ${libres[@]+"${libres[@]}"} ${appres[@]+"${appres[@]}"} \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  --java "$T/generated-r" -o "$T/resources.ap_"

# 3. R classes
find "$T/generated-r" -name R.java > "$W/r-sources.txt"
javac -nowarn -d "$T/classes" @"$W/r-sources.txt"
