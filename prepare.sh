# Unzips the aars' classes, then makes R and target/resources.ap_ with aapt, and the R copies
# that the library code uses under other names.
set -e
mkdir -p target/gen target/classes target/aar
res=""; pk=""
for a in target/aars/*.aar; do
  n=$(basename $a .aar); d=target/aar/$n; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then res="$res -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk="$pk:$p"; fi
done
aapt package -f -m --auto-add-overlay -J target/gen -M AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  --extra-packages ${pk#:}:com.zalmetix.library:com.zalmetix.library.clientviewer:com.zalmetix.library.resources
r=target/gen/com/zalmetix/library/R.java
for h in com.zalmetix.library.ResourceIds com.zalmetix.library.LibraryResources \
    com.zalmetix.library.keyboard.KeyboardResources com.zalmetix.library.ontouchfeedback.OnTouchResources; do
  f=target/gen/$(echo $h | tr . /).java; mkdir -p $(dirname $f)
  sed -e "s/^package .*;/package ${h%.*};/" -e "s/public final class R /public final class ${h##*.} /" $r > $f
done
