#!/bin/bash
# Starts the program from the build: mvn -DskipTests package must have run first.
# Runs in target/, so that ../plugins/plugin-classes.txt is the program's plugin list.
cd "$(dirname "$0")/target" || exit 1
[ -f classpath.txt ] || mvn -q -f ../pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
FLAGS=$(sed -n 's|.*<run.flags>\(.*\)</run.flags>.*|\1|p' ../pom.xml)
exec java -ea $FLAGS $JAVA_OPTS -cp "classes:$(cat classpath.txt)" com.nordedex.iseek.application.ISeekMain "$@"
