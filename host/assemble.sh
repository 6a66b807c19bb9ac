#!/usr/bin/env bash
# Assembles the Eclipse 2022-06 host from Maven Central into host/plugins (bundles.txt, wrap.txt)
# and writes host/host.target, the Tycho target platform pointing at that folder.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out="$here/plugins"
stamp=$(cat "$here/bundles.txt" "$here/wrap.txt" | md5sum)
if [ "$(cat "$out/.complete" 2>/dev/null)" != "$stamp" ]; then
	rm -rf "$out"
	mkdir -p "$out" "$here/work/raw"
	items() { grep -v '^#' "$1" | awk 'NF{split($1,a,":"); printf "<artifactItem><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><outputDirectory>%s</outputDirectory></artifactItem>\n", a[1], a[2], a[3], "'"$2"'"}'; }
	cat > "$here/work/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>host</groupId><artifactId>host</artifactId><version>1</version><packaging>pom</packaging>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version>
<executions><execution><phase>validate</phase><goals><goal>copy</goal></goals><configuration><artifactItems>
$(items "$here/bundles.txt" "$out")
$(items "$here/wrap.txt" "$here/work/raw")
<artifactItem><groupId>biz.aQute.bnd</groupId><artifactId>biz.aQute.bnd</artifactId><version>6.3.1</version><outputDirectory>$here/work</outputDirectory><destFileName>bnd.jar</destFileName></artifactItem>
</artifactItems></configuration></execution></executions></plugin></plugins></build></project>
POM
	mvn -q -B -f "$here/work/pom.xml" validate
	grep -v '^#' "$here/wrap.txt" | while read -r gav bsn version mandatory; do
		IFS=: read -r group artifact v <<< "$gav"
		imports="*;resolution:=optional"
		[ -n "$mandatory" ] && imports="${mandatory//;/,},$imports"
		printf 'Export-Package: *;version="%s";-noimport:=true\nImport-Package: %s\n-nouses: true\n-noee: true\n' "$version" "$imports" > "$here/work/$bsn.bnd"
		java -jar "$here/work/bnd.jar" wrap -p "$here/work/$bsn.bnd" -b "$bsn" -v "$version" -o "$out/$bsn-$version.jar" "$here/work/raw/$artifact-$v.jar"
	done
	echo "$stamp" > "$out/.complete"
fi
printf '<?xml version="1.0" encoding="UTF-8"?>\n<?pde version="3.8"?>\n<target name="host"><locations><location path="%s" type="Directory"/></locations></target>\n' "$out" > "$here/host.target"
