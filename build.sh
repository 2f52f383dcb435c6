#!/bin/sh
# Build and test with Maven alone (no Gradle, no Android SDK): [M2_REPO=dir] ./build.sh [mvn args; default verify]
set -e; cd "$(dirname "$0")"; mkdir -p target; F=/usr/share/android-framework-res/framework-res.apk
[ -f $F ] && command -v aapt >/dev/null || { apt-get update -qq; apt-get install -qqy aapt android-framework-res >/dev/null; }
R=${M2_REPO:-$HOME/.m2/repository}; M="mvn -B -q -ntp -Dmaven.repo.local=$R"; D=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
P() { echo "<project><modelVersion>4.0.0</modelVersion><groupId>com.evnolin</groupId><artifactId>$1</artifactId><version>1</version>$2</project>"; }
X() { [ ! -s $1 ] || printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>$2</dependency>" $(cat $1); }
B=$R/com/evnolin/evnolin-deps/1; bom() { mkdir -p $B; P evnolin-deps "<packaging>pom</packaging><dependencyManagement><dependencies>$(X target/bom)</dependencies></dependencyManagement>" >$B/evnolin-deps-1.pom; }
# 1. Dependencies (again when pom.xml changes). androidx's Gradle-made POMs name AARs as jars or as type
# aar, and pin [x] versions that clash: strip those types and pins in the local repo; let pom.xml import
# evnolin-deps, a BOM of the highest version of each artifact that the graph or its POMs' constraints name
# (Gradle's choice; kotlin-stdlib-common has no jar at Kotlin 2); put each AAR's classes.jar beside it.
[ target/cp -nt pom.xml ] || { rm -f target/cp; :>target/bom; bom; for i in $(seq 20); do
  find $R/androidx $R/org/robolectric -name '*.pom' 2>/dev/null | xargs -r perl -0pi -e 's{<type>aar</type>}{}g; s{<version>\[([^],]*)\]<}{<version>$1<}g'
  $M $D:tree -DoutputFile=target/tree >target/log 2>&1 || continue
  perl -e 'sub k { (my $v = pop) =~ s/(\d+)/sprintf "%9d", $1/ge; $v =~ /-/ ? $v : "$v~" }
    while (<STDIN>) { /([\w.-]+):([\w.-]+):jar:([\w.-]+)/ or next; push @n, [$1, $2, $3]; $m{"$1 $2"} = $3 }
    for (@n) { my ($g, $a, $v) = @$_; $g =~ s|\.|/|g; open F, "$ARGV[0]/$g/$a/$v/$a-$v.pom" or next; my $t = join "", <F>;
      $m{"$1 $2"} && k($3) gt k($m{"$1 $2"}) and $m{"$1 $2"} = $3 while $t =~ m{<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>\s*<version>\[?(\d[^<,\]]*)}g }
    print "$_ $m{$_}\n" for grep !/stdlib-common/, sort keys %m' $R <target/tree >target/new
  cmp -s target/new target/bom || { mv target/new target/bom; bom; continue; }
  $M $D:build-classpath -Dmdep.outputFile=target/cp >target/log 2>&1 && break
  perl -ne '/resolve dependencies for project \S+ (.*)/ and %a = $1 =~ /([\w.-]+:[\w.-]+):jar:([\w.-]+)/g; END { print s/:/ /r, " $a{$_}\n" for keys %a }' target/log >target/aars
  P aars "<dependencies>$(X target/aars '<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>')</dependencies>" >target/aars.xml
  $M -f target/aars.xml $D:resolve >target/log 2>&1 || break
  for a in $(find $R -name '*.aar'); do [ -f ${a%.aar}.jar ] || unzip -p $a classes.jar >${a%.aar}.jar; done
done; [ target/cp -nt pom.xml ] || { cat target/log; exit 1; }; }
# 2. Resources: Debian's aapt (Android 10's: no android:lStar, no <id/> shorthand) makes the resource apk
# that Robolectric loads (test_config.properties) and the libraries' R classes; the app keeps its
# hand-written R.java, whose ids res/values/public.xml pins.
rm -rf target/aar target/gen target/*classes; mkdir -p target/aar target/gen target/classes
for j in $(tr : ' ' <target/cp); do [ ! -f ${j%.jar}.aar ] || unzip -qo ${j%.jar}.aar 'res/*' AndroidManifest.xml -d target/aar/${j##*/} 2>/dev/null || :; done
sed -i -e '/"android:lStar"/d' -e 's/<id name=/<item type="id" name=/' target/aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 -M src/main/AndroidManifest.xml -S src/main/res \
  $(for d in target/aar/*/res; do echo -S $d; done) -I $F -F target/res.apk -J target/gen \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | paste -sd:)
rm target/gen/com/evnolin/app/R.java; javac -nowarn -d target/classes $(find target/gen -name R.java)
# 3. Compile (Kotlin, Compose compiler plugin) and test under Robolectric.
[ $# = 0 ] && set verify; mvn -B -ntp -Dmaven.repo.local=$R "$@"
