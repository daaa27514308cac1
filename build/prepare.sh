#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the AARs' classes on the class path, links the resources
# with Debian's aapt (R for the app and the libraries, target/resources.ap_ for Robolectric) and
# lays out the source set that is built: src/main/java less the files in build/excluded-files.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aars/x

# 1. AARs: classes.jar and libs/*.jar into the output folders; res kept for aapt
unpack() { # aar dest
  local aar=$1 dest=$2 name; name=$(basename "$aar" .aar)
  local dir=$T/aars/x/$name
  if [ ! -f "$dest/.aar-$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
    done
    touch "$dest/.aar-$name"
  fi
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

# 2. Resources: the app's res first (the first -S wins), then each library's
RES_ARGS=(-S src/main/res)
PKGS=()
for aar in $T/aars/main/*.aar; do
  dir=$T/aars/x/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -f "$dir/.res-fixed" ]; then
      # aapt 1 reads no aapt2-era forms: <id name> in values, format= on android: attrs, forward @id refs
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      touch "$dir/.res-fixed"
    fi
    RES_ARGS+=(-S "$dir/res")
  fi
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx com.miberen.mapapp | paste -sd: -)
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_

# 3. The source sets that are built: src/main/java less build/excluded-files.txt, and
#    src/test/java less build/excluded-tests.txt (tests of files not yet built)
python3 - <<'EOF'
import os, shutil
for src, dst, lst in (('src/main/java', 'target/src-included', 'build/excluded-files.txt'),
                      ('src/test/java', 'target/test-included', 'build/excluded-tests.txt')):
    excluded = {l.strip() for l in open(lst) if l.strip() and not l.startswith('#')}
    if os.environ.get('ALL_SOURCES'):  # ALL_SOURCES=1 mvn compile: every file, to see each file's own errors
        excluded = set()
    shutil.rmtree(dst, ignore_errors=True)
    os.makedirs(dst)
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel in excluded or not f.endswith(('.kt', '.java')):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(src, rel), os.path.join(dst, rel))
EOF

# 4. Where Robolectric finds the compiled resources
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.miberen.mapapp
EOF
