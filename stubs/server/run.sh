#!/bin/sh
# Starts the backend stand-in (HTTP on 8080, chat WebSocket on 8081, or the ports given as arguments).
cd "$(dirname "$0")/../.." && exec mvn -q test-compile exec:java -Dexec.mainClass=com.braberex.server.BackendServer \
    -Dexec.classpathScope=test -Dexec.args="$*"
