#!/usr/bin/env bash
# Starts StreetSmart in MicroEmulator with the stand-ins from stubs/ (see README.md).
# Needs a build first (mvn package). Extra arguments go to MicroEmulator; JAVA_OPTS to the JVM,
# e.g. JAVA_OPTS="-Dstub.headless=true" for the headless host, -Dstub.gps=off|nodevice,
# -Dstub.server=off, or other cell data (-DCell-ID=... -DLAC=...).
set -e
cd "$(dirname "$0")/.."
T=target
H=$T/host
RUN=${STUB_RUN:-$T/run}
mkdir -p "$RUN"
[ -f "$RUN/contacts.txt" ] || cp stubs/data/contacts.txt "$RUN/contacts.txt"
CP=$H/microemulator.jar:$T/streetsmart.jar:$T/streetsmart-pim.jar:$H/bluecove.jar:$H/bluecove-emu.jar:$T/streetsmart-stubs.jar
exec java -Duser.home="$RUN" -Dstub.out="$RUN" -Dpim.contacts="$RUN/contacts.txt" -Dmicroedition.pim.version=1.0 \
  -DCell-ID=1021 -DLAC=301 -Dcom.sonyericsson.java.mcc=404 -Dcom.sonyericsson.java.mnc=45 -Dcom.nokia.mid.networksignal=GSM \
  $JAVA_OPTS -cp "$CP" stubs.Launcher --rms file --appclassloader system --logCallLocation false \
  org.valdedex.src.StreetSmart --propertiesjad $T/StreetSmart.jad "$@"
