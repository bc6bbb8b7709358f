#!/bin/bash
# Stand-in for the IDE that hosts this plug-in: a plain Eclipse IDE workbench assembled from the
# platform bundles that `mvn package` copies to target/platform, with the built plug-in and the
# branding stand-in (stubs/branding) installed. Usage: stubs/ide.sh [-Dname=value ...]
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
platform=$root/target/platform
wrapped=$root/target/wrapped
mkdir -p "$wrapped"
printf 'Import-Package: *;resolution:=optional\nExport-Package: *\n' > "$root/target/wrap.bnd"
for jar in "$platform"/batik-*.jar "$platform"/xmlgraphics-commons-*.jar "$platform"/xml-apis-ext-*.jar; do
	name=$(basename "$jar" .jar)
	base=${name%-*}
	bsn=org.apache.${base//-/.}
	[ -f "$wrapped/$name.jar" ] || java -jar "$root/target/bnd.jar" wrap -b "$bsn" -v "${name##*-}" \
		-p "$root/target/wrap.bnd" -o "$wrapped/$name.jar" "$jar" >/dev/null
done
bundles=
for jar in "$platform"/*.jar "$wrapped"/*.jar "$root"/target/com.ti.ccstudio.errorreporting-*.jar "$root/stubs/branding"; do
	case $(basename "$jar") in
	org.eclipse.osgi-*) continue ;;
	org.eclipse.equinox.common-* | org.apache.felix.scr-* | org.eclipse.equinox.event-*) start=@2:start ;;
	org.eclipse.core.runtime-*) start=@start ;;
	*) start= ;;
	esac
	[ "$(dirname "$jar")" = "$platform" ] && [ -f "$wrapped/$(basename "$jar")" ] && continue
	bundles=$bundles${bundles:+,}reference:file:$jar$start
done
exec java -Dosgi.bundles="$bundles" -Dosgi.bundles.defaultStartLevel=4 \
	-Dosgi.configuration.area="$root/target/ide/configuration" -Dosgi.instance.area="$root/target/ide/workspace" \
	"$@" -jar "$platform"/org.eclipse.osgi-*.jar -application org.eclipse.ui.ide.workbench -consoleLog -clean
