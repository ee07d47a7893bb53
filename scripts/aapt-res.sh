#!/usr/bin/env bash
# Links the app's resources with the AndroidX / Material AARs' resources through Debian's aapt:
# writes R.java for the app and for each library package, the resources file and the
# test_config.properties that Robolectric reads, and unpacks each AAR's classes into the class path.
# Argument: Maven's target directory.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
target=$1
app=com.pelderex.vespadiag
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$target/aapt.stamp
inputs=$(find "$top/src/main/res" "$top/src/main/AndroidManifest.xml" "$target/aars" "$0" -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$inputs" ]; then exit 0; fi

work=$target/aar-x
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar "$target"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  out=$target/classes
  case "$aar" in */test/*) out=$target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x META-INF/MANIFEST.MF 2>/dev/null || [ $? -eq 11 ]; fi
  done
  case "$aar" in */test/*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt (v1) reads an older form of some constructs: rewrite the copy.
    python3 - "$dir/res" <<'PY'
import os, re, sys
root = sys.argv[1]
# framework-res.apk is API 29: folders for later versions go, and so do later framework names.
import shutil
for d in os.listdir(root):
    v = re.search(r'-v(\d+)$', d)
    if v and int(v.group(1)) > 29:
        shutil.rmtree(os.path.join(root, d))
files = [os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    if '/values' in f:
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()):
            macros[m.group(1)] = m.group(2)
for f in files:
    s = open(f).read()
    if '/values' in f:
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        s = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', s)
        s = re.sub(r'<attr name="(android:[^"]*)" format="[^"]*"', r'<attr name="\1"', s)
        s = s.replace('<attr name="android:lStar"/>', '')
        s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
    else:
        s = s.replace('"@id/', '"@+id/')
    s = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], s)
    open(f, 'w').write(s)
PY
    res_args+=(-S "$dir/res")
  fi
done

mkdir -p "$target/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/r" -F "$target/resources.ap_"

rdir=$target/generated-sources/r/${app//.//}
mkdir -p "$rdir"
# Library R classes extend the app's, so their nested classes must not be final.
# android:lStar (API 31) is not in framework-res: androidx.core's field for it reads the app's lStar.
sed -E -e 's/public static final class/public static class/' \
  -e 's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  "$target/r/${app//.//}/R.java" > "$rdir/R.java"
types=$(sed -n -E 's/.*public static class ([a-z_]+) \{.*/\1/p' "$rdir/R.java")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = "$app" ] && continue
  d=$target/generated-sources/r/${pkg//.//}
  mkdir -p "$d"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app.R.$t {}"; done
    echo "}"
  } > "$d/R.java"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app
PROPS
touch "$stamp"
