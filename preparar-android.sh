#!/bin/bash
# Prepara o lado Android do build (chamado pelo Maven em generate-sources):
# desempacota os AARs/jars de target/aar em target/classes e gera as classes R
# e a tabela de recursos target/res.ap_ com o aapt (v1) do Debian.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/gen
mkdir -p $T/aar-x $T/gen $T/classes
pacotes=""
recursos=""
for f in $T/aar/*.jar; do unzip -qo "$f" -d $T/classes; done
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  pacotes="$pacotes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ -d "$d/res" ]; then
    # o aapt v1 não conhece android:lStar (API 31) nem a forma curta <id name="x"/> do AAPT2
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    recursos="$recursos -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pacotes#:}" \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $recursos -J $T/gen -F $T/res.ap_
# o androidx.core procura ColorStateListItem_android_lStar: mesmo valor de ColorStateListItem_lStar
find $T/gen -name R.java -exec sed -i \
  's/\(int ColorStateListItem_lStar *= *\([0-9x]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
