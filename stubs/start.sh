#!/usr/bin/env bash
# Starts this checkout's stand-in results service (ResultsStub.java) unless it runs, and writes
# target/hosts, which points its name at this machine for the test JVM.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
echo "127.0.0.1 results.tournaments.example localhost" > target/hosts
if [ ! -f target/stub.p12 ]; then
	keytool -genkeypair -keystore target/stub.p12 -storepass changeit -alias stub -keyalg RSA -validity 3650 \
		-dname CN=results.tournaments.example -ext SAN=dns:results.tournaments.example > /dev/null 2>&1
fi
if [ -f target/stub.pid ] && kill -0 "$(cat target/stub.pid)" 2> /dev/null; then exit 0; fi
pkill -f stubs/ResultsStub.java && sleep 1 || true
nohup java -Djavax.net.ssl.keyStore=target/stub.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/ResultsStub.java > target/stub.log 2>&1 &
echo $! > target/stub.pid
for i in $(seq 100); do (exec 3<> /dev/tcp/127.0.0.1/443) 2> /dev/null && exit 0; sleep 0.2; done
echo "The results stub did not start: see target/stub.log" >&2
exit 1
