#!/usr/bin/env bash
# A stand-in domain controller for the tests: a throw-away Samba AD DC on loopback
# (realm EXAMPLE.TEST, domain EXAMPLE, host dc1 published as 127.0.0.2, netlogon on tcp/49153)
# with the accounts WS1$ / 'WS1-Machine-Pass1!' and alice / 'Alice-Pass1!' (group testers),
# plus the NTLM-protected web server stubs/ntlm_server.py on 127.0.0.1:8088.
#   stubs/dc.sh start   install Samba if missing, provision afresh, start the DC and the web server
#   stubs/dc.sh stop    stop both
# Needs root on Debian 12. Everything lives under $DC_BASE (default /tmp/ralroto-dc).
set -euo pipefail
BASE=${DC_BASE:-/tmp/ralroto-dc}
DC=$BASE/dc
CONF=$DC/etc/smb.conf
WEB_PORT=${WEB_PORT:-8088}
HERE=$(cd "$(dirname "$0")" && pwd)
log() { echo "[dc.sh] $*"; }
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

stop_pid() {   # pid file
    [ -s "$1" ] || return 0
    local pid; pid=$(cat "$1")
    if kill -0 "$pid" 2>/dev/null; then
        kill -TERM "$pid"
        for _ in $(seq 1 80); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    fi
    rm -f "$1"
}
stop_all() { stop_pid "$BASE/web.pid"; stop_pid "$DC/run/samba.pid"; }

case "${1:-}" in
    stop) stop_all; log stopped; exit 0 ;;
    start) ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
[ "$(id -u)" = 0 ] || { echo "must run as root" >&2; exit 1; }

if [ ! -x /usr/sbin/samba ] || [ ! -d /usr/share/samba/setup/ad-schema ] || ! command -v ntlm_auth >/dev/null; then
    log "installing samba"
    export DEBIAN_FRONTEND=noninteractive
    [ -e /usr/sbin/policy-rc.d ] || { printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d; chmod +x /usr/sbin/policy-rc.d; }
    apt-get update -qq
    apt-get install -y -qq --no-install-recommends samba-ad-dc samba-ad-provision >/dev/null
fi

stop_all
rm -rf "$DC"
mkdir -p "$BASE"
: > "$BASE/empty.conf"
log "provisioning EXAMPLE.TEST in $DC"
samba-tool domain provision -s "$BASE/empty.conf" --targetdir="$DC" \
    --realm=EXAMPLE.TEST --domain=EXAMPLE --server-role=dc --dns-backend=SAMBA_INTERNAL \
    --adminpass='Admin-Pass1!' --host-name=dc1 --host-ip=127.0.0.2 \
    --option="interfaces=127.0.0.1/8 127.0.0.2/8" --option="bind interfaces only=yes" \
    > "$BASE/provision.log" 2>&1 || { cat "$BASE/provision.log"; exit 1; }
sed -i '/^\s*dns forwarder\s*=/d' "$CONF"
extra="	pid directory = $DC/run
	ncalrpc dir = $DC/run/ncalrpc
	log file = $DC/log/samba.log
	logging = file
	log level = 1 auth_audit:3
	server reject md5 schannel:WS1\$ = no
	server min protocol = NT1
	ntlm auth = ntlmv1-permitted
	rpc server port:netlogon = 49153"
awk -v extra="$extra" '{print} /^\[global\]/{print extra}' "$CONF" > "$CONF.new" && mv "$CONF.new" "$CONF"
mkdir -p "$DC/run" "$DC/log" /run/samba

log "starting samba"
samba -s "$CONF" -D
for _ in $(seq 1 120); do
    if listening 445 && listening 389 && listening 135 && listening 53 && listening 49153; then up=1; break; fi
    sleep 0.25
done
[ "${up:-}" = 1 ] || { echo "samba did not come up" >&2; tail -30 "$DC/log/samba.log" >&2; exit 1; }

st() { samba-tool "$@" -s "$CONF" >/dev/null; }
st computer create WS1
st user setpassword 'WS1$' --newpassword='WS1-Machine-Pass1!'
st user create alice 'Alice-Pass1!'
st user setexpiry alice --noexpiry
st group add testers
st group addmembers testers alice

for _ in $(seq 1 40); do wbinfo -p >/dev/null 2>&1 && break; sleep 0.25; done
PY=/usr/bin/python3; [ -x $PY ] || PY=python3
nohup "$PY" "$HERE/ntlm_server.py" "$WEB_PORT" "$CONF" > "$BASE/web.log" 2>&1 &
echo $! > "$BASE/web.pid"
for _ in $(seq 1 40); do listening "$WEB_PORT" && break; sleep 0.25; done
log "DC up (pid $(cat "$DC/run/samba.pid")), web server on 127.0.0.1:$WEB_PORT (pid $(cat "$BASE/web.pid")); stop: $0 stop"
