#!/usr/bin/env bash
# Starts the stand-in results service (stubs/ResultsStub.java) unless it runs, with a key made once,
# and target/hosts, which points its name at this machine for the test JVM.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
echo "127.0.0.1 results.tournaments.example localhost" > target/hosts
up() { (exec 3<> /dev/tcp/127.0.0.1/443) 2> /dev/null; }
if [ ! -f target/stub.p12 ]; then
	pkill -f stubs/ResultsStub.java || true
	keytool -genkeypair -keystore target/stub.p12 -storepass changeit -alias stub -keyalg RSA -validity 3650 \
		-dname CN=results.tournaments.example -ext SAN=dns:results.tournaments.example > /dev/null 2>&1
fi
up && exit 0
nohup java -Djavax.net.ssl.keyStore=target/stub.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/ResultsStub.java > target/stub.log 2>&1 &
for i in $(seq 100); do up && exit 0; sleep 0.2; done
echo "The results stub did not start: see target/stub.log" >&2
exit 1
