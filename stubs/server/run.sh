#!/bin/sh
# Starts the backend stand-in (HTTP on 8080, chat WebSocket on 8081, or the ports given as arguments).
cd "$(dirname "$0")/../.." && mvn -q test-compile && exec mvn -q exec:java -Dexec.mainClass=com.braberex.server.BackendServer \
    -Dexec.classpathScope=test -Dexec.args="$*"
