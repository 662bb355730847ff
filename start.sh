#!/usr/bin/env bash
# Starts the game in MicroEmulator at 240x320, as a player runs it, on BlueCove's emulated
# Bluetooth stack. The first start also starts BlueCove's EmuServer, which joins the phones:
# run this again for the second phone of a two-player race. Arguments are passed to Java,
# e.g. -Daccelerometer=0,-20,0 for a tilted phone.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
if ! (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null; then
    nohup java -cp "$CP" com.intel.bluetooth.emu.EmuServer > target/emuserver.log 2>&1 &
    for i in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null && break
        sleep 0.2
    done
fi
exec java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost "$@" -cp "$CP" org.microemu.app.Main --resizableDevice 240 320 MainMIDlet
