#!/usr/bin/env bash
# Makes the CA certificate that the TLS code loads as R.raw.tm_ca_root_cert: a self-signed CA
# for this machine (localhost), so that a local stand-in server can be trusted. The key stays
# out of the repo.
set -euo pipefail
cd "$(dirname "$0")/.."
key=${1:-target/tm_ca_root.key}
mkdir -p "$(dirname "$key")"
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$key" -days 3650 \
  -subj "/CN=localhost test CA" -addext "basicConstraints=critical,CA:TRUE" \
  -out src/main/res/raw/tm_ca_root_cert.pem
