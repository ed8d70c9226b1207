#!/usr/bin/env bash
# Maven runs this at generate-sources (pom.xml). It puts the classes of the androidx libraries that
# maven-dependency-plugin copied to target/android into target/classes (main) and
# target/test-classes (test), links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and their R classes, and makes the stand-in backend's key (argument 1 is its
# password) and the hosts file that leads backend.example to this machine.
set -euo pipefail
cd "$(dirname "$0")"
t=target/android
res=(-S src/main/res)
packages=()
for scope in main test; do
  classes=target/classes
  [ $scope = main ] || classes=target/test-classes
  mkdir -p $classes
  for lib in $t/$scope/*; do
    case $lib in
      *.jar) unzip -qo "$lib" -d $classes ;;
      *.aar)
        dir=$t/unpacked/$(basename "$lib" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$lib" -d "$dir"
        [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $classes
        if [ $scope = main ] && [ -d "$dir/res" ]; then
          # aapt 1 knows framework resources up to API 29 only.
          find "$dir/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
          find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
          res+=(-S "$dir/res")
          packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi ;;
    esac
  done
done
mkdir -p target/generated-sources/r target/tmp
# dataExtractionRules (API 31) is unknown to aapt 1: it links a copy of the manifest without it.
sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-version-vectors -m -M target/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -F target/resources.ap_ \
  -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java stays in src/main/java; res/values/public.xml keeps its ids.
rm target/generated-sources/r/mx/com/zenranor/tavixo/R.java
[ -f target/backend.p12 ] || keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=backend.example -ext SAN=dns:backend.example -storetype PKCS12 \
  -keystore target/backend.p12 -storepass "$1" -keypass "$1"
echo "127.0.0.1 backend.example" > target/hosts
