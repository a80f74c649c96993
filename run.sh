#!/bin/sh
# Builds the game, then starts its MIDlet X in MicroEmulator's window at 176x208, with the SMS
# stand-in on the emulator's class path. It needs a display (DISPLAY, e.g. from Xvfb).
cd "$(dirname "$0")" && mvn -q package -DskipTests || exit 1
exec java -cp "$(cat target/emulator.classpath):target/x-sms-stub.jar" org.microemu.app.Main \
  --resizableDevice 176 208 --appclasspath target/x.jar X
