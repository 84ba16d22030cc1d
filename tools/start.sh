#!/usr/bin/env bash
# Starts the app under Robolectric, its host here (README, "Start"). Paths are relative to the
# project root. Robolectric draws natively only on x86_64, so only there a screenshot is saved.
cd "$(dirname "$0")/.."
mode=()
case "$(uname -m)" in x86_64|amd64) mode=(-Drobolectric.graphicsMode=NATIVE) ;; esac
# One argument a line, so that names with spaces arrive whole.
IFS=$'\n'
exec mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "${mode[@]}" "-Dstart.args=$*"
