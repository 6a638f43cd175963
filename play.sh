#!/usr/bin/env bash
# Builds the game, starts the portal stand-in and the game in MicroEmulator's window, a 240x320
# phone whose record stores are kept on file (under ~/.microemulator), so progress survives a
# restart.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
# The phone's sound: ALSA reads $XDG_CONFIG_HOME/alsa/asoundrc, the null output in stubs/.
export XDG_CONFIG_HOME="$PWD/stubs"
exec java -cp "target/lib/*:target/game-stubs.jar" standin.Portal \
    --appclassloader delegating --resizableDevice 240 320 --rms file --quit \
    --appclasspath target/game.jar --propertiesjad game.jad XMIDlet
