#!/bin/bash
# Puts the AARs' classes on the class path and makes R and target/resources.ap_ with one aapt call.
# $1: the framework-res.apk that aapt links against. Run by Maven from the project root.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/gen
res=(-S src/main/res)
pkgs=ru.valvaza.capskernel:ru.valvaza.monitoring:ru.valvaza.hal
for a in $T/aars/*.aar; do
    n=$(basename "$a" .aar)
    if [ ! -d $T/aar/$n ]; then
        unzip -q -o "$a" -d $T/aar/$n
        [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes
        # aapt 1 does not read <id name="x"/>
        [ -d $T/aar/$n/res/values ] && sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' $T/aar/$n/res/values/*.xml
    fi
    [ -d $T/aar/$n/res ] && res+=(-S $T/aar/$n/res)
    if [ -s $T/aar/$n/R.txt ]; then
        pkgs=$pkgs:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)
    fi
done
for a in $T/test-aars/*.aar; do
    [ -e "$a" ] && [ ! -e $T/aars/$(basename "$a") ] && unzip -q -o -p "$a" classes.jar > $T/test.jar && unzip -q -o $T/test.jar -d $T/test-classes && rm $T/test.jar
done
aapt package -f -m --auto-add-overlay -J $T/gen -M src/main/AndroidManifest.xml "${res[@]}" \
    $([ -d src/main/assets ] && echo -A src/main/assets) -I "$1" --extra-packages $pkgs -F $T/resources.ap_
