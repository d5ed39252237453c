#!/usr/bin/env bash
# Run by Maven: unpacks the androidx closure (AARs unless :jar) that Maven can't resolve, and builds R with aapt.
set -e
t=target/androidx
mkdir -p $t
res=() packages=()
while read -r g v as; do for a in $as; do
  x=${a%:jar} e=aar
  [ $x = $a ] || e=jar
  f=~/.m2/repository/${g//.//}/$x/$v/$x-$v.$e
  [ -f $f ] || mvn -q dependency:get -Dartifact=$g:$x:$v:$e -Dtransitive=false
  if [ $e = jar ]; then unzip -qo $f -d target/classes; continue; fi
  d=$t/$x
  unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || { find $d/res -name '*.xml' -exec sed -i -e 's#<id #<item type="id" #' -e /lStar/d {} +; res+=(-S $d/res); }
  [ ! -s $d/R.txt ] || packages+=($(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2))
done; done <<'EOF'
androidx.activity 1.9.3 activity activity-compose
androidx.arch.core 2.2.0 core-common:jar core-runtime
androidx.collection 1.4.0 collection-jvm:jar
androidx.compose.animation 1.7.0 animation-android animation-core-android
androidx.compose.foundation 1.7.0 foundation-android foundation-layout-android
androidx.compose.material3 1.3.1 material3-android
androidx.compose.material 1.7.0 material-ripple-android
androidx.compose.runtime 1.7.0 runtime-android runtime-saveable-android
androidx.compose.ui 1.7.0 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
androidx.core 1.13.1 core
androidx.customview 1.0.0 customview-poolingcontainer
androidx.emoji2 1.3.0 emoji2
androidx.lifecycle 2.6.1 lifecycle-viewmodel lifecycle-viewmodel-savedstate
androidx.lifecycle 2.8.3 lifecycle-common-jvm:jar lifecycle-runtime-android lifecycle-runtime-compose-android
androidx.savedstate 1.2.1 savedstate
androidx.test 1.8.0 monitor
org.jetbrains.kotlin 2.1.0 kotlin-stdlib:jar
org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-android:jar kotlinx-coroutines-core-jvm:jar
EOF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -J $t -F target/resources.ap_ \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package $packages --extra-packages $(IFS=:; echo "${packages[*]:1}")
javac -d target/classes $(find $t -name R.java)
