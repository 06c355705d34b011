#!/usr/bin/env bash
# Starts one phone: MicroEmulator's Swing window at 640x360, straight into the MIDlet, with its
# own RMS folder (phones/N), IMEI, fixed Bluetooth address and name on the emulated radio.
# usage: ./phone.sh 1   (also runs the emulated Bluetooth radio for as long as it runs: start
#                        it first)
#        ./phone.sh 2   (joins the radio of phone 1)
set -e
cd "$(dirname "$0")"
n=${1:-1}
if [ "$n" = 1 ]; then
  # the radio reads bluecove.emulator.properties here: device names, a 3 s inquiry
  java -cp "target/lib/*" com.intel.bluetooth.emu.EmuServer --port 8090 &
  radio=$!
  trap 'kill $radio' EXIT
  sleep 2
fi
mkdir -p "phones/$n"
java -Duser.home="$PWD/phones/$n" -Dcom.nokia.mid.imei="35000000000000$n" \
  -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=8090 \
  -Dbluecove.deviceAddress="0B100000000$n" \
  -cp "target/classes:target/lib/*" org.microemu.app.Main \
  --resizableDevice 640 360 --rms file --appclassloader system \
  --propertiesjad BallJump.jad cc.jmap.btgames.jump.BallJumpMidlet
