#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for: unpacks the AARs that pom.xml copies to
# target/aars, makes R with Debian's aapt, and builds the stand-in native-lib (stubs/) with gcc.
# Argument: the JDK's home, for the JNI headers.
set -e
t=target
res=()
packages=com.examsnet.commonlibrary
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    for jar in "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # This aapt rejects <id name="x"/>; it reads the same thing as <item type="id" name="x"/>.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -f "$d/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
rm -rf $t/r
mkdir -p $t/r $t/classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -A src/main/assets "${res[@]}" \
    --extra-packages "$packages" -J $t/r -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/native-lib.c -o $t/libnative-lib.so
