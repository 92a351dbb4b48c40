#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources). Unpacks the AARs that the dependency plugin copied into
# target/aar: their classes (classes.jar, libs/*.jar) into target/classes, their res, mended for
# Debian's aapt (API 29), beside them. aapt packages that res with src/main/res into target/app.ap_
# for Robolectric and writes the R classes of the AARs' own packages, compiled into target/classes.
set -e
cd "$(dirname "$0")"
T=target; C=$T/classes
rm -rf $T/res $T/r; mkdir -p $C $T/r
res=(); pkgs=()
for a in $T/aar/*.aar; do
  d=$T/res/$(basename $a .aar)
  mkdir -p $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $C || [ $? = 1 ]; done  # 1: a warning, e.g. an empty jar
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  [ -d $d/res ] || continue
  # API 29's aapt lacks <id/>, the platform attributes of values-v31 and up, and android:lStar.
  rm -rf $d/res/*-v3?
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
  res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ -J $T/r \
  --custom-package ${pkgs[0]} --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d $C $(find $T/r -name R.java)
