#!/usr/bin/env bash
# Run by pom.xml at generate-sources, inside target/: unpacks each AAR of target/aar, puts its
# classes in target/classes, and compiles the app's and the libraries' resources with Debian's
# aapt into target/resources.apk, with R classes for the app and every library package.
set -euo pipefail
rm -rf aarx generated-sources/r
mkdir -p aarx classes generated-sources/r
res=(); pkgs=""
for a in aar/*.aar; do
  n=aarx/$(basename "$a" .aar)
  mkdir -p "$n"; unzip -qo "$a" -d "$n"
  if [ -f "$n/classes.jar" ]; then unzip -qo "$n/classes.jar" -d classes; fi
  if [ -d "$n/res" ] && [ -n "$(ls -A "$n/res")" ]; then
    # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar.
    find "$n/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar" *\/>/d' {} +
    res+=(-S "$n/res")
    p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$n/AndroidManifest.xml" | head -1)
    pkgs="$pkgs:$p"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.apk
javac -nowarn -d classes $(find generated-sources/r -name '*.java')
