#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs, makes R with aapt, and makes the certificate,
# trust store and hosts file that point the host of the code's URLs at the feed-service replacement.
set -e
t=target
for a in actionbarsherlock monitor; do
  mkdir -p $t/aar/$a && (cd $t/aar/$a && jar xf ../$a.aar)
done
mkdir -p $t/classes $t/generated-sources/r $t/stub
(cd $t/classes && jar xf ../aar/actionbarsherlock/classes.jar)
aapt package -f -m --no-crunch --auto-add-overlay --extra-packages com.actionbarsherlock -M src/main/AndroidManifest.xml \
  -S src/main/res -S $t/aar/actionbarsherlock/res -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
host=$(grep -o 'https://[^/"]*' src/main/java/solvovia/Blar/BlarApplication.java | head -1 | cut -d/ -f3)
echo "127.0.0.1 $host" > $t/stub/hosts
if [ ! -f $t/stub/trust.jks ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$host" -addext "subjectAltName=DNS:$host" \
    -keyout $t/stub/key.pem -out $t/stub/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stub -file $t/stub/cert.pem -keystore $t/stub/trust.jks -storepass changeit
fi
