# Unzips the aars' classes, then makes R and target/resources.ap_ with aapt.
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
  --extra-packages ${pk#:}:com.zalmetix.library:com.zalmetix.library.clientviewer:com.zalmetix.library.resources:com.zalmetix.library.keyboard:com.zalmetix.library.ontouchfeedback
