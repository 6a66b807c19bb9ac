#!/usr/bin/env bash
# Starts the Eclipse 2022-06 host (host/plugins) with the built plug-in and the WTP stand-in
# installed, on the current display: host/start.sh <workspace folder>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
workspace=$(mkdir -p "${1:?usage: host/start.sh <workspace folder>}" && cd "$1" && pwd)
config="$workspace/.host-configuration"
mkdir -p "$config"
framework=$(ls "$here"/plugins/org.eclipse.osgi-3*.jar)
bundles=
for jar in "$here"/plugins/*.jar "$here"/../plugin/target/*.jar "$here"/../stubs/wtp/target/*.jar; do
	case "$(basename "$jar")" in
		org.eclipse.osgi-3*|org.eclipse.osgi.compatibility.state-*) continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
		org.eclipse.core.runtime-*) start=@start ;;
		*) start= ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$jar$start"
done
cat > "$config/config.ini" <<INI
osgi.framework=file:$framework
osgi.framework.extensions=reference:file:$(ls "$here"/plugins/org.eclipse.osgi.compatibility.state-*.jar)
osgi.bundles.defaultStartLevel=4
osgi.configuration.cascaded=false
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.product=org.eclipse.platform.ide
osgi.bundles=$bundles
INI
exec java -jar "$framework" -configuration "$config" -data "$workspace" -clean
