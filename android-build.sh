#!/usr/bin/env bash
# Does the Android build steps that Maven can't (run by the pom in generate-sources):
#  1. unpacks the classes of each AAR that dependency:copy-dependencies put in target/aar/{main,test}
#     into target/classes or target/test-classes, so they are on the class paths;
#  2. writes each library's R class from its R.txt (AARs ship none), one non-zero id per
#     (type, name) from 0x7f20xxxx up, styleable arrays keeping their android attr ids;
#  3. packs the app's manifest, resources and assets with aapt into target/resources.ap_ for
#     Robolectric (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=target/generated-sources/library-r
WORK=target/aar/work
rm -rf "$WORK" "$GEN"
mkdir -p "$WORK" "$GEN" target/classes target/test-classes

listing=""
n=0
for scope in main test; do
  dest=target/classes
  [ "$scope" = test ] && dest=target/test-classes
  for aar in target/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    n=$((n + 1))
    dir="$WORK/$n"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$dest"
    done
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
      mkdir -p "$GEN/${pkg//.//}"
      listing="$listing$dir/R.txt $pkg $GEN/${pkg//.//}/R.java"$'\n'
    fi
  done
done

printf '%s' "$listing" | while read -r rtxt pkg out; do
  echo "@@ $pkg $out"
  cat "$rtxt"
done | awk '
function rid(type, name,   k) {
  k = type SUBSEP name
  if (!(k in ids)) {
    if (!(type in tbyte)) tbyte[type] = 32 + ntypes++
    ids[k] = sprintf("0x7f%02x%04x", tbyte[type], tcount[type]++)
  }
  return ids[k]
}
function flush(   t, i, j, s, v) {
  if (out == "") return
  print "package " pkg ";\n\npublic final class R {\n    private R() {}" > out
  for (t = 1; t <= nt; t++) {
    print "\n    public static final class " types[t] " {" > out
    for (i = 1; i <= nl; i++) {
      if (ltype[i] != types[t]) continue
      if (larr[i]) {
        s = ""
        for (j = 0; j < alen[i]; j++) {
          v = aval[i, j]
          if ((i SUBSEP j) in aattr) v = rid("attr", aattr[i, j])
          s = s (j ? ", " : "") v
        }
        print "        public static int[] " lname[i] " = { " s " };" > out
      } else if (ltype[i] == "styleable") {
        print "        public static int " lname[i] " = " lval[i] ";" > out
      } else {
        print "        public static int " lname[i] " = " rid(ltype[i], lname[i]) ";" > out
      }
    }
    print "    }" > out
  }
  print "}" > out
  close(out)
}
$1 == "@@" { flush(); pkg = $2; out = $3; nl = 0; nt = 0; split("", seen); next }
NF >= 4 {
  nl++; ltype[nl] = $2; lname[nl] = $3; larr[nl] = ($1 == "int[]")
  if (!($2 in seen)) { seen[$2] = 1; types[++nt] = $2 }
  if (larr[nl]) {
    cur = nl; alen[nl] = 0
    for (f = 5; f < NF; f++) { v = $f; gsub(",", "", v); aval[nl, alen[nl]++] = v }
  } else if ($2 == "styleable") {
    lval[nl] = $4
    a = substr($3, length(lname[cur]) + 2)
    if (a !~ /^android_/) aattr[cur, $4] = a
  }
}
END { flush() }
'

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I "$FRAMEWORK" -F target/resources.ap_
